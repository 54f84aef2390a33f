/*
 * Produces the address for either the card-selection screen or the card-details request, ending in
 * a signed JWT. getServiceUrl stores the context and URL type, then generateUrl picks a base
 * address from AppSettings.isIPayPaymentTypeUniversal and the type. For the universal variant it
 * fills in the merchant name. It then builds claims from the user stored in Settings and appends
 * the HS256-signed token. The same switch picks both the address and the claim names, so the two
 * always match.
 */
package com.solteno.payment;

import android.content.Context;
import android.util.Log;

import com.solteno.Settings;
import com.solteno.util.AppSettings;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class IPayURLGenerator {

    private static final String TAG = IPayURLGenerator.class.getName();
    /**
     * serviceUrl, context and urlType are overwritten on every getServiceUrl call and read only
     * during that call.
     */
    private String serviceUrl;
    private Context context;
    private ServiceURLType urlType;

    public enum ServiceURLType {
        IPayActivity,
        IPayPaymentCardDetails
    }

    public IPayURLGenerator() { }

    public String getServiceUrl(Context context, ServiceURLType urlType) {
        this.context = context;
        this.urlType = urlType;

        return this.generateUrl();
    }

    private String generateUrl() {
        if (!AppSettings.isIPayPaymentTypeUniversal()) {
            switch (this.urlType) {
                case IPayActivity:
                    this.serviceUrl = "https://cardpay.example/card-select.php?token=";
                    break;
                case IPayPaymentCardDetails:
                    this.serviceUrl = "https://cardpay.example/user-registration.php?token=";
                    break;
                default:
                    break;
            }
        }
        else {
            switch (this.urlType) {
                case IPayActivity:
                    this.serviceUrl = "https://api.ipay.rs/card-select.php?merchantUsername={merchantUsername}&token=";
                    break;
                case IPayPaymentCardDetails:
                    this.serviceUrl = "https://api.ipay.rs/user-card-info.php?merchantUsername={merchantUsername}&token=";
                    break;
                default:
                    break;
            }

            // Only the universal addresses carry the {merchantUsername} placeholder, so the
            // replacement runs only in this branch.
            this.serviceUrl = this.serviceUrl.replace("{merchantUsername}", this.getMerchantUsername());
        }

        // The claim JSON is set as the raw payload, signed with HMAC-SHA256, and appended directly
        // after token= in the chosen address.
        SecretKey secretKey = Keys.hmacShaKeyFor(this.getSigningKey().getBytes());
        String jwtBody = this.getJWTBody();

        String signedJWT = Jwts.builder()
                .setPayload(jwtBody)
                .signWith(secretKey, SignatureAlgorithm.HS256)
                .compact();

        return this.serviceUrl + signedJWT;
    }

    private String getJWTBody() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Universal claims use camelCase names; the other variant uses snake_case names and
            // adds u_app_version with the fixed value 144. User id, first name and surname come
            // from Settings, converted with String.valueOf, so a null name becomes the text null.
            if (AppSettings.isIPayPaymentTypeUniversal()) {
                jsonObject.put("userId", String.valueOf(Settings.getInstance(this.context).getIdAppUser()));
                jsonObject.put("userFirstName", String.valueOf(Settings.getInstance(this.context).getName()));
                jsonObject.put("userLastName", String.valueOf(Settings.getInstance(this.context).getSurname()));
                jsonObject.put("exp", (System.currentTimeMillis() + 1800));
            }
            else {
                jsonObject.put("u_user_id", String.valueOf(Settings.getInstance(this.context).getIdAppUser()));
                jsonObject.put("user_first_name", String.valueOf(Settings.getInstance(this.context).getName()));
                jsonObject.put("user_last_name", String.valueOf(Settings.getInstance(this.context).getSurname()));
                jsonObject.put("u_app_version", 144);
                jsonObject.put("exp", (System.currentTimeMillis() + 900));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "iPay JWT " + jsonObject.toString());

        return jsonObject.toString();
    }

    private String getMerchantUsername() {
        return "";
    }

    private String getSigningKey() {
        return "";
    }
}
