package com.solteno.requests;

import com.solteno.AppUserOrderHistoryItem;
import com.solteno.model.RijndaelHelper;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the request and its own response: parsing fills OrderHistoryArray on this same
 * instance, which is then returned.
 */
public class GetOrderHistory extends TaxiMessageResponse implements TaxiMessage{
	
	
	private static final String mType = "GetAppUserHistory";

	private static final String mEmailTag = "email";
	private static final String mPasswordTag = "password";
	private static final String mPhoneNumberTag = "phoneNumber";
	private static final String mAuthenticationIDTag = "authenticationID";

	public ArrayList<AppUserOrderHistoryItem> OrderHistoryArray;

	private String email;
	private String password;
	private String phoneNumber;
	private String authenticationID;
	
	
	public String getEmail() {
		return email;
	}
	public GetOrderHistory setEmail(String email) {
		this.email = email;
		return this;
	}
	public String getPassword() {
		return password;
	}
	public GetOrderHistory setPassword(String password) {
		this.password = password;
		return this;
	}



	public GetOrderHistory setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		return this;
	}
	public GetOrderHistory setAuthenticationID(String authenticationID) {
		this.authenticationID = authenticationID;
		return this;
	}

	@Override
	public void fromJson(JSONObject theJSONObject) {
		super.fromJson(theJSONObject);
	}

	@Override
	public void fromJsonArray(JSONArray theJsonArray) {
		super.fromJsonArray(theJsonArray);

		// Replaced on every array parse, so a second call does not append to earlier results; the
		// code is reset too, so a retry that succeeds does not keep a failed attempt's 3.
		this.OrderHistoryArray = new ArrayList<AppUserOrderHistoryItem>();
		setResponse(0);

		// One try covers the whole loop, so a bad item stops parsing there and keeps only the
		// items before it in the list; the reply is then marked failed (3, as SendMessageTask's
		// SERVICE_ERROR), so a truncated history is not taken for a complete one.
		try {
			for (int i = 0; i < theJsonArray.length(); i++) {

				JSONObject orderHistoryItem = theJsonArray.getJSONObject(i);
				AppUserOrderHistoryItem item = new AppUserOrderHistoryItem();
				// Status, Street and DispatchAt are required: getInt/getString throw when they are
				// missing, while the remaining fields fall back to defaults.
				item.Status = orderHistoryItem.getInt("Status");
				item.Street = orderHistoryItem.getString("Street");
				// DispatchAt arrives as "/Date(<millis>)/"
				String dateInStringFormat = orderHistoryItem.getString("DispatchAt").replace("/Date(", "").replace(")/","");
				// Example: "/Date(1500000000000)/" becomes 1500000000000 milliseconds since the
				// epoch; a value with a timezone suffix would fail Long.parseLong and end the
				// loop as failed.
				item.DispatchAt = new Date(Long.parseLong(dateInStringFormat));
				item.UnitCode = orderHistoryItem.optString("UnitCode", "");
				item.Fare = orderHistoryItem.optDouble("Fare", 0);
				item.PaymentType = orderHistoryItem.optString("PaymentType", "");
				item.PaymentCardType = orderHistoryItem.optString("PaymentCardType", "");
				item.PaymentCardMask = orderHistoryItem.optString("PaymentCardMask", "");
				// -1 is the default when DiscountedFare is absent, kept apart from a real
				// discounted fare of 0.
				item.setDiscountedFare(orderHistoryItem.optDouble("DiscountedFare", -1));

				OrderHistoryArray.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
			setResponse(3);
		}
	}







	@Override
	public String toJson() throws JSONException {
		JSONObject parent = new JSONObject();
		// Only email and password are encrypted; phone number and authentication ID are always
		// sent as given.
		if(AppSettings.getEnableRijndaelEncryption()){
			parent.put(mEmailTag, RijndaelHelper.Encrypt(this.email));
			parent.put(mPasswordTag, RijndaelHelper.Encrypt(this.password));
		}
		else{
			parent.put(mEmailTag, this.email);
			parent.put(mPasswordTag, this.password);
		}		
		parent.put(mPhoneNumberTag, this.phoneNumber);
		parent.put(mAuthenticationIDTag, this.authenticationID);

		return parent.toString();
	}



	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
		this.fromJson(json);
		return this;
	}

	@Override
	public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
		this.fromJsonArray(jsonArray);
		return this;
	}

	@Override
	public String getType(boolean beautifyTypeString) {
		return mType;
	}

}
