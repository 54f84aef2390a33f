/*
 * Builds the body for changing a user's account details: the old email and password, plus the new
 * name, surname, phone, email, password, language and authentication ID. Setters return this so
 * calls can be chained before toJson. When AppSettings enables Rijndael encryption, the four email
 * and password values pass through RijndaelHelper.Encrypt, while name, surname and phone stay
 * readable. An object reply becomes an UpdateUserStatusResponse, but an array reply is parsed as a
 * LoginResponse, so the returned type depends on the reply's shape.
 */
package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UpdateUserStatusResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserStatus implements TaxiMessage {

	/**
	 * getType returns this whatever the beautify flag is.
	 */
	private static final String mType = "UpdateUserStatus";

	/**
	 * These are the key strings toJson writes into the body, so renaming one changes the wire
	 * format.
	 */
	private static final String mOldEmailTag = "oldemail";
	private static final String mOldPasswordTag = "oldpassword";
	private static final String mNameTag = "name";
	private static final String mSurnameTag = "surname";
	private static final String mPhoneTag = "phone";
	private static final String mNewEmailTag = "newemail";
	private static final String mNewPasswordTag = "newpassword";
	private static final String mIso3LanguageTag = "iso3Language";
	private static final String mDeviceTypeTag = "deviceType";
    private static final String mAuthenticationIDTag = "authenticationID";

	private static final String TAG = "UpdateUserStatus";

	/**
	 * A field left unset is null, and org.json's put drops null values, so its key is absent from
	 * the body rather than sent empty.
	 */
	private String oldEmail;
	private String oldPassword;
	private String name;
	private String surname;
	private String phone;
	private String newEmail;
	private String newPassword;
	private String iso3Language;
    private String authenticationID;
	
	public String getOldEmail() {
		return oldEmail;
	}
	public UpdateUserStatus setOldEmail(String oldEmail) {
		this.oldEmail = oldEmail;
		return this;
	}
	public String getOldPassword() {
		return oldPassword;
	}
	public UpdateUserStatus setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
		return this;
	}
	public String getName() {
		return name;
	}
	public UpdateUserStatus setName(String name) {
		this.name = name;
		return this;
	}
	public String getSurname() {
		return surname;
	}
	public UpdateUserStatus setSurname(String surname) {
		this.surname = surname;
		return this;
	}
	public String getPhone() {
		return phone;
	}
	public UpdateUserStatus setPhone(String phone) {
		this.phone = phone;
		return this;
	}
	public String getNewEmail() {
		return newEmail;
	}
	public UpdateUserStatus setNewEmail(String newEmail) {
		this.newEmail = newEmail;
		return this;
	}
	public String getNewPassword() {
		return newPassword;
	}
	public UpdateUserStatus setNewPassword(String newPassword) {
		this.newPassword = newPassword;
		return this;
	}
	public String getIso3Language() {
		return iso3Language;
	}
	public UpdateUserStatus setIso3Language(String iso3Language) {
		this.iso3Language = iso3Language;
		return this;
	}


    public UpdateUserStatus setAuthenticationID(String authenticationID) {
        this.authenticationID = authenticationID;
        return this;
    }


	@Override
	public String toJson() throws JSONException {
		JSONObject parent = new JSONObject();
		// Both branches write the same seven keys and differ only in the four credential values,
		// so a new field must go into both branches or after them.
		if(AppSettings.getEnableRijndaelEncryption()){
			parent.put(mOldEmailTag, RijndaelHelper.Encrypt(this.oldEmail));
			parent.put(mOldPasswordTag, RijndaelHelper.Encrypt(this.oldPassword));
			parent.put(mNameTag, this.name);
			parent.put(mSurnameTag, this.surname);
			parent.put(mPhoneTag, this.phone);
			parent.put(mNewEmailTag, RijndaelHelper.Encrypt(this.newEmail));
			parent.put(mNewPasswordTag, RijndaelHelper.Encrypt(this.newPassword));
		}
		else{
			parent.put(mOldEmailTag, this.oldEmail);
			parent.put(mOldPasswordTag, this.oldPassword);
			parent.put(mNameTag, this.name);
			parent.put(mSurnameTag, this.surname);
			parent.put(mPhoneTag, this.phone);
			parent.put(mNewEmailTag, this.newEmail);
			parent.put(mNewPasswordTag, this.newPassword);
		}		
		// These three keys go out in either mode, and the device type is fixed to "android" with
		// no setter to change it.
		parent.put(mIso3LanguageTag, this.iso3Language);
		parent.put(mDeviceTypeTag, "android");
        parent.put(mAuthenticationIDTag, this.authenticationID);

		return parent.toString();
	}





	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
		// A null reply yields null instead of an empty response.
		if (json != null) {
			UpdateUserStatusResponse response = new UpdateUserStatusResponse();
			response.fromJson(json);
			return response;
		}
		return null;
	}



	/**
	 * Array replies are parsed with LoginResponse rather than UpdateUserStatusResponse, so the two
	 * reply shapes produce different response classes.
	 */
	@Override
	public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
		LoginResponse loginResponse = new LoginResponse();
		loginResponse.fromJsonArray(jsonArray);
		return loginResponse;
	}



	@Override
	public String getType(boolean beautifyTypeString) {
		return mType;
	}

}
