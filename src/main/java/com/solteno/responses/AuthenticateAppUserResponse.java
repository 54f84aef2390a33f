/*
 * Turns the AuthenticateAppUser reply into typed fields, with defaults wherever a key is missing.
 * The base parse runs first; then a null object leaves every default in place. That case matters
 * because the TaxiMessage contract first calls the parser with null to build the fallback reply.
 */
package com.solteno.responses;

import org.json.JSONObject;

/**
 * Reply to AuthenticateAppUser: the login status (0 = authenticated) and the account the server
 * holds for the phone number. Missing strings read as "", a missing status as -1.
 */
public class AuthenticateAppUserResponse extends TaxiMessageResponse {
    private static final String mLoginStatusTag = "LoginStatus";
    private static final String mAppUserIdTag = "AppUserId";
    private static final String mAuthenticationIdTag = "AuthenticationId";
    private static final String mEmailTag = "Email";
    private static final String mNameTag = "Name";
    private static final String mSurnameTag = "Surname";

    /**
     * -1 means no status was read, so it can be told apart from 0, which means authenticated.
     */
    private int loginStatus = -1;
    /**
     * Stays 0 when the reply has no user id.
     */
    private int appUserId;
    private String authenticationId = "";
    private String email = "";
    private String name = "";
    private String surname = "";

    public int getLoginStatus() {
        return loginStatus;
    }

    public int getAppUserId() {
        return appUserId;
    }

    public String getAuthenticationId() {
        return authenticationId;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            // With null, callers see loginStatus -1 and empty strings, never null fields.
            return;
        }
        loginStatus = json.optInt(mLoginStatusTag, -1);
        appUserId = json.optInt(mAppUserIdTag, 0);
        // optString gives "" for a missing key, but a JSON null reads as the text "null".
        authenticationId = json.optString(mAuthenticationIdTag, "");
        email = json.optString(mEmailTag, "");
        name = json.optString(mNameTag, "");
        surname = json.optString(mSurnameTag, "");
    }
}
