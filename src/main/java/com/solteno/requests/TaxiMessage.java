package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the taxi service. SendMessageTask posts toJson() to the service method named by
 * getType and hands the reply to one of the two parsers.
 */
public interface TaxiMessage {
    /**
     * The service method name, appended to the service URL.
     */
    String getType(boolean beautifyTypeString);

    /**
     * The request body.
     */
    String toJson() throws JSONException;

    /**
     * Reads an object reply. Called with null first, to get the reply that stands when the
     * real one cannot be read.
     */
    TaxiMessageResponse parseResponseFromJson(JSONObject json);

    /**
     * Reads an array reply.
     */
    TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray);
}
