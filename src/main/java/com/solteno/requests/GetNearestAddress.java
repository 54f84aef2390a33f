/*
 * Asks for the addresses nearest to a point. The caller sets lat and lon, and toJson sends them as
 * JSON numbers. SendMessageTask hands an object reply or an array reply to the matching parser,
 * and both parsers build a GetNearestAddressResponseArray.
 */
package com.solteno.requests;

import com.solteno.responses.GetNearestAddressResponseArray;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the addresses nearest to a coordinate pair. The reply is an array; an object reply
 * (or none) gives an empty GetNearestAddressResponseArray.
 */
public class GetNearestAddress implements TaxiMessage {
    private static final String mType = "GetNearestAddress";
    private static final String mLatTag = "lat";
    private static final String mLonTag = "lon";

    /**
     * Unset coordinates stay at 0.0, so a request sent without the setters asks about the point
     * 0,0.
     */
    private double lat;
    private double lon;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject parent = new JSONObject();
        // Doubles go out as JSON numbers, for example {"lat":44.8,"lon":20.4}.
        parent.put(mLatTag, this.lat);
        parent.put(mLonTag, this.lon);

        return parent.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        GetNearestAddressResponseArray response = new GetNearestAddressResponseArray();
        response.fromJson(json);
        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        // A null array, such as when the TaxiMessage contract builds a fallback reply, is passed
        // straight to the response's parser.
        GetNearestAddressResponseArray response = new GetNearestAddressResponseArray();
        response.fromJsonArray(jsonArray);
        return response;
    }

    @Override
    public String getType(boolean beautifyTypeString) {
        // The beautify flag is ignored; the service method name is the same either way.
        return mType;
    }
}
