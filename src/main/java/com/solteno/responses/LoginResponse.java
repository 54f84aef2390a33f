package com.solteno.responses;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply to a login: {"LoginStatus": int}, 0 meaning the user is logged in. A missing status reads
 * as -1, so only an explicit 0 counts as logged in.
 */
public class LoginResponse extends TaxiMessageResponse {
    private static final String mLoginStatusTag = "LoginStatus";

    private int loginStatus = -1;

    public int getLoginStatus() {
        return loginStatus;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json != null) {
            loginStatus = json.optInt(mLoginStatusTag, -1);
        }
    }

    /**
     * An array reply carries the status in its first object.
     */
    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        if (jsonArray != null) {
            fromJson(jsonArray.optJSONObject(0));
        }
    }
}
