/*
 * Builds the request body for querying order status and parses object replies into a
 * GetStatusResponse. It is filled through chained setters, and setEnableAnonymousOrders picks both
 * the type name reported by getType and which fields toJson writes. In anonymous mode the body
 * carries the device imei plus notify flag and language. Otherwise it carries email and password,
 * optionally passed through RijndaelHelper.Encrypt, plus notify flag, language, phone number and
 * authenticated user id.
 */
package com.solteno.model;

import android.content.Context;

import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetStatusResponse;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStatus implements TaxiMessage{
    /**
     * Kept in step with mTypeExtended by setEnableAnonymousOrders, but getType returns only
     * mTypeExtended.
     */
    private String mType = "GetStatus";
	private String mTypeExtended = "GetStatusExtended";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mNotifyTag = "isnotify";
    private static final String mLanguageTag = "language";
    private static final String mPhoneNumberTag = "phoneNumber";
    private static final String mAuthenticatedUserIdTag = "authenticatedUserId";

    private static final String mImeiTag = "imei";

    private String email;
	private String password;
	private String isnotify;
	private String language;
    private String phoneNumber;
    private String authenticatedUserId;

	private Context _ctx;

    private Boolean enableAnonymousOrders = false;
    private String imei = "";

	public GetStatus(Context ctx) {
		this._ctx = ctx;
	}

    /**
     * True sets both names to GetStatusExtendedAnonymous; false restores GetStatus and
     * GetStatusExtended. Unboxing a null argument throws a NullPointerException.
     */
    public GetStatus setEnableAnonymousOrders(Boolean enableAnonymousOrders) {
        this.enableAnonymousOrders = enableAnonymousOrders;
        mType = "GetStatusExtendedAnonymous";
		mTypeExtended = "GetStatusExtendedAnonymous";
        if (!this.enableAnonymousOrders) {
            mType = "GetStatus";
			mTypeExtended = "GetStatusExtended";
        }
        return this;
    }

    public GetStatus setImei(String imei) {
        this.imei = imei;
        return this;
    }

	public String getEmail() {
		return email;
	}

	public GetStatus setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public GetStatus setPassword(String password) {
		this.password = password;
		return this;
	}

	public String getIsnotify() {
		return isnotify;
	}

	public GetStatus setIsnotify(String isnotify) {
		this.isnotify = isnotify;
		return this;
	}

	public String getLanguage() {
		return language;
	}

	public GetStatus setLanguage(String language) {
		this.language= language;
		return this;
	}

    public GetStatus setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public GetStatus setAuthenticatedUserId(String authenticatedUserId) {
        this.authenticatedUserId = authenticatedUserId;
        return this;
    }

	@Override
	public String getType(boolean extended) {
		return mTypeExtended;
	}

	@Override
	public String toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// Anonymous status checks omit phone number and authenticated user id, unlike CancelOrder,
		// which sends them in both modes.
		if (this.enableAnonymousOrders) {
            jsonObject.put(mImeiTag, this.imei);
            jsonObject.put(mNotifyTag, this.isnotify);
            jsonObject.put(mLanguageTag, this.language);
        }
		else {
            if (AppSettings.getEnableRijndaelEncryption()) {
                jsonObject.put(mEmailTag, RijndaelHelper.Encrypt(email));
                jsonObject.put(mPasswordTag, RijndaelHelper.Encrypt(password));
            }
            else {
                jsonObject.put(mEmailTag, email);
                jsonObject.put(mPasswordTag, password);
            }
			// isnotify and language are sent as the strings given; a null value drops its key
			// instead of writing JSON null.
			jsonObject.put(mNotifyTag, this.isnotify);
			jsonObject.put(mLanguageTag, this.language);
            jsonObject.put(mPhoneNumberTag, phoneNumber);
            jsonObject.put(mAuthenticatedUserIdTag, authenticatedUserId);
        }
        // The returned object from mangleJSONWithEkstraCredentials replaces the local one before
        // serialising.
        jsonObject = HelperMethods.mangleJSONWithEkstraCredentials(jsonObject, this._ctx);

		return jsonObject.toString();
	}

	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject jsonObject) {
		GetStatusResponse resp = new GetStatusResponse();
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
