package com.solteno.responses;

import org.json.JSONObject;

/**
 * Reply to CancelOrder (the "d" object): {"Canceled": boolean}. A missing flag reads as false.
 */
public class CancelOrderResponse extends TaxiMessageResponse {
    private static final String mCanceledTag = "Canceled";

    private boolean canceled = false;

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json != null) {
            canceled = json.optBoolean(mCanceledTag, false);
        }
    }
}
