package com.solteno.responses;

import org.json.JSONObject;

/**
 * Reply to GetPanTokenForAuthenticatedMonriCard. It is handed the whole reply, whose "d" is the
 * PAN token itself as a string: {"d": "token"}. A missing token reads as "".
 */
public class GetPanTokenForAuthenticatedMonriCardResponse extends TaxiMessageResponse {
    private static final String mDataTag = "d";

    private String panToken = "";

    public String getPanToken() {
        return panToken;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json != null && !json.isNull(mDataTag)) {
            panToken = json.optString(mDataTag, "");
        }
    }
}
