/*
 * Builds the body that sends a device's IMEI and refreshed token, together with the user's
 * credentials, and parses a JSON object reply into an UpdateFirebaseInstanceIdResponse. The
 * four-argument constructor leaves the authenticated user id and phone number null; the
 * six-argument one chains to it and then sets both. When AppSettings enables Rijndael encryption,
 * only email and password pass through RijndaelHelper.Encrypt, and the other fields are sent as
 * given.
 */
package com.solteno.requests;

import com.solteno.model.RijndaelHelper;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UpdateFirebaseInstanceIdResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFirebaseInstanceId implements TaxiMessage {

    private String imei;
    private String refreshedToken;
    private String email;
    private String password;
    private String authenticatedUserId;
    private String phoneNumber;



    public UpdateFirebaseInstanceId(String imei, String refreshedToken, String email, String password)
    {
        this.imei = imei;
        this.refreshedToken = refreshedToken;
        this.email = email;
        this.password = password;
    }
    public UpdateFirebaseInstanceId(String imei, String refreshedToken, String email, String password, String authenticatedUserId, String phoneNumber)
    {
        // Delegating keeps the four shared fields set in one place.
        this(imei,refreshedToken,email,password);
        this.authenticatedUserId=authenticatedUserId;
        this.phoneNumber=phoneNumber;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject  parent = new JSONObject();
        parent.put("imei", this.imei);
        parent.put("refreshedToken", this.refreshedToken);
        // The flag is read on each call, so toggling it changes the next body built.
        if(AppSettings.getEnableRijndaelEncryption()){
            parent.put("email", RijndaelHelper.Encrypt(this.email));
            parent.put("password", RijndaelHelper.Encrypt(this.password));
        }
        else{
            parent.put("email", this.email);
            parent.put("password", this.password);
        }
        // With the four-argument constructor these are null, and org.json's put drops null values,
        // so both keys are left out of the body.
        parent.put("phoneNumber", this.phoneNumber);
        parent.put("authenticationID", this.authenticatedUserId);


        return parent.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        if (json != null) {
            UpdateFirebaseInstanceIdResponse response = new UpdateFirebaseInstanceIdResponse();
            response.fromJson(json);
            return response;
        }
        return null;
    }

    /**
     * Array replies are not handled and produce null.
     */
    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        return null;
    }

    @Override
    public String getType(boolean beautifyTypeString) {
        return "UpdateFirebaseInstanceId";
    }
}
