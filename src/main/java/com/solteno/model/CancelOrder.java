/*
 * Builds the request body for cancelling an order in one of two shapes, and turns the server's
 * reply into a response object. Callers fill it through chained setters that each return this.
 * setEnableAnonymousOrders should be called before sending, since it decides both the type name
 * returned by getType and which identity fields toJson writes.
 */
package com.solteno.model;

import android.content.Context;

import com.solteno.requests.TaxiMessage;
import com.solteno.responses.CancelOrderResponse;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelOrder implements TaxiMessage{
	private String mType = "CancelOrder";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mPhoneNumberTag = "phoneNumber";
    private static final String mAuthenticatedUserIdTag = "authenticatedUserId";

    private static final String mImeiTag = "imei";
	private String email;
	private String password;
    private String phoneNumber;
    private String authenticatedUserId;
	private Context _ctx;

    /**
     * Defaults to false, so unless setEnableAnonymousOrders is called the message goes out as
     * CancelOrder with email and password.
     */
    private Boolean enableAnonymousOrders = false;
    private String imei = "";

	public CancelOrder(Context ctx) {
		this._ctx = ctx;
	}

    /**
     * Sets the anonymous name first and restores the plain one when the flag is false, so true
     * gives CancelOrderAnonymous and false gives CancelOrder; a null argument throws when the
     * Boolean is unboxed.
     */
    public CancelOrder setEnableAnonymousOrders(Boolean enableAnonymousOrders) {
        this.enableAnonymousOrders = enableAnonymousOrders;
        mType = "CancelOrderAnonymous";
        if (!this.enableAnonymousOrders) {
            mType = "CancelOrder";
        }
        return this;
    }

    public CancelOrder setImei(String imei) {
        this.imei = imei;
        return this;
    }

	public String getEmail() {
		return email;
	}

	public CancelOrder setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public CancelOrder setPassword(String password) {
		this.password = password;
		return this;
	}

    public CancelOrder setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public CancelOrder setAuthenticatedUserId(String authenticatedUserId) {
        this.authenticatedUserId = authenticatedUserId;
        return this;
    }

	@Override
	public String getType(boolean extended) {
		return mType;
	}

	@Override
	public String toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		// Anonymous requests identify the device by imei alone; email and password are left out
		// entirely.
		if (this.enableAnonymousOrders) {
            jsonObject.put(mImeiTag, this.imei);
        }
        else {
            // The global AppSettings switch decides whether credentials pass through
            // RijndaelHelper.Encrypt or are sent as given.
            if (AppSettings.getEnableRijndaelEncryption()) {
                jsonObject.put(mEmailTag, RijndaelHelper.Encrypt(email));
                jsonObject.put(mPasswordTag, RijndaelHelper.Encrypt(password));
            }
            else {
                jsonObject.put(mEmailTag, email);
                jsonObject.put(mPasswordTag, password);
            }
        }
		// Phone number and authenticated user id are written in both modes; a null value leaves
		// the key out, since JSONObject.put with null removes the mapping.
		jsonObject.put(mPhoneNumberTag, phoneNumber);
        jsonObject.put(mAuthenticatedUserIdTag, authenticatedUserId);

        // The object is replaced by whatever mangleJSONWithEkstraCredentials returns for this
        // context, and the sent string is built from that result.
        jsonObject = HelperMethods.mangleJSONWithEkstraCredentials(jsonObject, this._ctx);

		return jsonObject.toString();
	}

	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject jsonObject) {
		CancelOrderResponse resp = new CancelOrderResponse();
		resp.fromJson(jsonObject);
		return resp;
	}

	@Override
	public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
		LoginResponse resp = new LoginResponse();
		resp.fromJsonArray(jsonArray);
		return resp;
	}
}
