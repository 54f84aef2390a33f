package com.solteno.responses;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every reply from the taxi service. The response code is 0 for success and 3 when the
 * reply could not be read (SendMessageTask sets it). Both parsers accept null, which leaves an
 * empty reply with the defaults.
 */
public class TaxiMessageResponse {
    private int response = 0;

    public int getResponse() {
        return response;
    }

    public void setResponse(int response) {
        this.response = response;
    }

    /**
     * Reads a reply object; the base class reads nothing.
     */
    public void fromJson(JSONObject json) {
    }

    /**
     * Reads a reply array; the base class reads nothing.
     */
    public void fromJsonArray(JSONArray jsonArray) {
    }
}
