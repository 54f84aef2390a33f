/*
 * Builds the AddAppUserLocallyForEkstra request. Callers fill a user's name, contact, credential
 * and device fields through chainable setters, then toJson flattens them into one JSON object
 * string. Email and password go through RijndaelHelper.Encrypt only when
 * AppSettings.getEnableRijndaelEncryption is true at the moment toJson runs, so the flag is read
 * at each serialization, not when the setters are called. A reply shaped as an object is read into
 * a RegisterResponse, while one shaped as an array is read into a LoginResponse.
 */
package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.RegisterResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAppUserLocallyForEkstra implements TaxiMessage {
    private static final String mType = "AddAppUserLocallyForEkstra";
    private static final String mNameTag = "name";
    private static final String mSurnameTag = "surname";
    private static final String mPhoneTag = "phone";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mImeiTag = "imei";
    private static final String mDeviceTokenTag = "deviceToken";
    private static final String mDeviceTypeTag = "deviceType";
    private static final String mEkstraIdAppUserTag = "ekstraIdAppUser";
    private static final String mPushNotificationTokenTag = "pushNotificationToken";

    private String name;
    private String surname;
    private String phone;
    private String email;
    private String password;
    private String deviceToken;
    private String deviceType;
    /**
     * Starts at 0 and is always written to the JSON, so a request sent without setEkstraIdAppUser
     * carries 0 under ekstraIdAppUser.
     */
    private int ekstraIdAppUser = 0;
    private String imei;
    private String pushNotificationToken;

    public String getName() {
        return name;
    }

    public AddAppUserLocallyForEkstra setName(String name) {
        this.name = name;

        return this;
    }

    public String getSurname() {
        return surname;
    }

    public AddAppUserLocallyForEkstra setSurname(String surname) {
        this.surname = surname;

        return this;
    }

    public String getPhone() {
        return phone;
    }

    public AddAppUserLocallyForEkstra setPhone(String phone) {
        this.phone = phone;

        return this;
    }

    public String getEmail() {
        return email;
    }

    public AddAppUserLocallyForEkstra setEmail(String email) {
        this.email = email;

        return this;
    }

    public String getPassword() {
        return password;
    }

    public AddAppUserLocallyForEkstra setPassword(String password) {
        this.password = password;

        return this;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public AddAppUserLocallyForEkstra setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;

        return this;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public AddAppUserLocallyForEkstra setDeviceType(String deviceType) {
        this.deviceType = deviceType;

        return this;
    }

    public String getImei() {
        return imei;
    }

    public AddAppUserLocallyForEkstra setImei(String imei) {
        this.imei = imei;

        return this;
    }

    /**
     * This field has no matching getter; only toJson reads the value.
     */
    public AddAppUserLocallyForEkstra setPushNotificationToken(String pushNotificationToken) {
        this.pushNotificationToken = pushNotificationToken;

        return this;
    }

    public int getEkstraIdAppUser() {
        return ekstraIdAppUser;
    }

    /**
     * Unlike the other setters this returns void, so it cannot be part of a setter chain.
     */
    public void setEkstraIdAppUser(int ekstraIdAppUser) {
        this.ekstraIdAppUser = ekstraIdAppUser;
    }

    /**
     * Object-shaped replies become a RegisterResponse filled by its own fromJson.
     */
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        RegisterResponse rr = new RegisterResponse();
        rr.fromJson(json);
        return rr;
    }

    /**
     * Array-shaped replies are parsed as a LoginResponse instead, a different type from the object
     * case.
     */
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        LoginResponse rr = new LoginResponse();
        rr.fromJsonArray(json);
        return rr;
    }

    /**
     * The beautifyTypeString argument is ignored and the constant type name is always returned.
     */
    public String getType(boolean beautifyTypeString) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        // org.json's put removes a key whose value is null, so any string field left unset is
        // absent from the output rather than sent as null.
        JSONObject frameJson = new JSONObject();
        frameJson.put(mNameTag, name);
        frameJson.put(mSurnameTag, surname);
        frameJson.put(mPhoneTag, phone);
        // The setting is checked each time toJson runs and affects only email and password; name,
        // surname, phone and the device fields are always sent as given.
        if (AppSettings.getEnableRijndaelEncryption()) {
            frameJson.put(mEmailTag, RijndaelHelper.Encrypt(email));
            frameJson.put(mPasswordTag, RijndaelHelper.Encrypt(password));
        } else {
            frameJson.put(mEmailTag, email);
            frameJson.put(mPasswordTag, password);
        }
        frameJson.put(mDeviceTokenTag, deviceToken);
        frameJson.put(mDeviceTypeTag, deviceType);
        frameJson.put(mImeiTag, imei);
        frameJson.put(mEkstraIdAppUserTag, ekstraIdAppUser);
        frameJson.put(mPushNotificationTokenTag, pushNotificationToken);

        return frameJson.toString();
    }
}
