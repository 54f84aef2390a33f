/*
 * Builds the AuthenticateAppUser request. Callers set a phone number, an authentication id, a
 * device identifier, a device type and a numeric authentication type, and toJson writes these five
 * fields into a JSON object string with no encryption step. An object-shaped reply is read into an
 * AuthenticateAppUserResponse.
 */
package com.solteno.requests;

import com.solteno.responses.AuthenticateAppUserResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateAppUserRequest implements TaxiMessage {
    private String phoneNumber;
    private String authenticationID;
    private String imei;
    private String deviceType;
    /**
     * Defaults to 0 and is always sent, even when setAuthenticationType is never called.
     */
    private int authenticationType = 0;

    /**
     * The setters return void, so this request is filled with separate statements rather than a
     * chain.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setAuthenticationID(String authenticationID) {
        this.authenticationID = authenticationID;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setAuthenticationType(int authenticationType) {
        this.authenticationType = authenticationType;
    }

    private static final String mPhoneNumberTag = "phoneNumber";
    private static final String mAuthenticationIDTag = "authenticationID";
    private static final String mImeiTag = "imei";
    private static final String mDeviceTypeTag = "deviceType";
    private static final String mAuthenticationTypeTag = "authenticationType";
    private static final String mType = "AuthenticateAppUser";

    /**
     * Returns null, so an array-shaped reply yields no response object.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        return null;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        AuthenticateAppUserResponse rr = new AuthenticateAppUserResponse();
        rr.fromJson(json);
        return rr;
    }

    @Override
    public String getType(boolean beautifyTypeString) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        // Unset string fields are null, and org.json's put then leaves those keys out.
        JSONObject fj = new JSONObject();
        fj.put(mPhoneNumberTag, phoneNumber);
        fj.put(mAuthenticationIDTag, authenticationID);
        fj.put(mImeiTag, imei);
        fj.put(mDeviceTypeTag, deviceType);
        fj.put(mAuthenticationTypeTag, authenticationType);
        return fj.toString();
    }
}
