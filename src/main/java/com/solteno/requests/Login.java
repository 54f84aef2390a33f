/*
 * Builds the Login request body. The caller chains the setters, and toJson then reads the
 * encryption setting at send time, so a flag change made between setting the fields and sending
 * still takes effect. The object parser and the array parser both produce a LoginResponse.
 */
package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with email and password; both object and array replies become a LoginResponse.
 */
public class Login implements TaxiMessage {
    private static final String mType = "Login";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mImeiTag = "imei";
    private static final String mDeviceTypeTag = "deviceType";

    /**
     * Unset fields stay null. Android's JSONObject.put removes the key for a null value, and
     * Encrypt returns null for null input, so unset fields are left out of the body in both
     * branches.
     */
    private String email;
    private String password;
    private String imei;
    private String deviceType;

    /**
     * Each setter returns this, so calls can chain: new Login().setEmail(e).setPassword(p).
     */
    public Login setEmail(String email) {
        this.email = email;
        return this;
    }

    public Login setPassword(String password) {
        this.password = password;
        return this;
    }

    public Login setImei(String imei) {
        this.imei = imei;
        return this;
    }

    public Login setDeviceType(String deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject parent = new JSONObject();
        // Only email and password go through RijndaelHelper when the setting is on.
        if (AppSettings.getEnableRijndaelEncryption()) {
            // Encrypt throws an unchecked IllegalStateException if the key or IV is unusable, and
            // that exception escapes toJson.
            parent.put(mEmailTag, RijndaelHelper.Encrypt(this.email));
            parent.put(mPasswordTag, RijndaelHelper.Encrypt(this.password));
        } else {
            parent.put(mEmailTag, this.email);
            parent.put(mPasswordTag, this.password);
        }
        // The IMEI and device type always go out as plain text.
        parent.put(mImeiTag, this.imei);
        parent.put(mDeviceTypeTag, this.deviceType);

        return parent.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        LoginResponse response = new LoginResponse();
        response.fromJson(json);
        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // An array reply is read by LoginResponse's own array parser.
        LoginResponse response = new LoginResponse();
        response.fromJsonArray(jsonArray);
        return response;
    }

    @Override
    public String getType(boolean beautifyTypeString) {
        // The beautify flag is ignored.
        return mType;
    }
}
