package com.solteno.responses;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reply to AddTarget (the "d" object, or an array): {"IdTarget": int, ...}, the id the server gave
 * the new order. A missing id reads as 0.
 */
public class AddTargetResponse extends TaxiMessageResponse {
    private static final String mIdTargetTag = "IdTarget";

    private int idTarget = 0;

    public int getIdTarget() {
        return idTarget;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json != null) {
            idTarget = json.optInt(mIdTargetTag, 0);
        }
    }

    /**
     * An array reply carries the order in its first object.
     */
    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        if (jsonArray != null) {
            fromJson(jsonArray.optJSONObject(0));
        }
    }
}
