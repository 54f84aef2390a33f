package com.solteno.requests;

import com.solteno.responses.GetPanTokenForAuthenticatedMonriCardResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * After 3-D Secure authentication, asks for the PAN token of the card the MD value names. The
 * whole reply object is parsed (its "d" is the token).
 */
public class GetPanTokenForAuthenticatedMonriCardRequest implements TaxiMessage {
    private static final String mType = "GetPanTokenForAuthenticatedMonriCard";
    private static final String mMdTag = "md";

    private String md;

    public void setMd(String md) {
        this.md = md;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject parent = new JSONObject();
        parent.put(mMdTag, this.md);

        return parent.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetPanTokenForAuthenticatedMonriCardResponse response =
                new GetPanTokenForAuthenticatedMonriCardResponse();
        response.fromJson(json);
        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        return null;
    }

    @Override
    public String getType(boolean beautifyTypeString) {
        return mType;
    }
}
