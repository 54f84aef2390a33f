package com.solteno.responses;

import org.json.JSONObject;

/**
 * Reply to GetStatus (the "d" object): {"IdTarget": int, "Status": String}, the user's active order
 * and its state as text. A missing id reads as 0, a missing status as "".
 */
public class GetStatusResponse extends TaxiMessageResponse {
    private static final String mIdTargetTag = "IdTarget";
    private static final String mStatusTag = "Status";

    private int idTarget = 0;
    private String status = "";

    public int getIdTarget() {
        return idTarget;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json != null) {
            idTarget = json.optInt(mIdTargetTag, 0);
            status = json.optString(mStatusTag, "");
        }
    }
}
