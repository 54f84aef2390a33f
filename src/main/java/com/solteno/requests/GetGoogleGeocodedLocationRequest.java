/*
 * Serializes a latitude/longitude pair into a request body and turns a JSON object reply into a
 * GetGoogleGeocodedLocationResponse. Callers set both coordinates and then call toJson. The reply
 * goes through parseResponseFromJson, and array replies yield null.
 */
package com.solteno.requests;

import com.solteno.responses.GetGoogleGeocodedLocationResponse;
import com.solteno.responses.TaxiMessageResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGoogleGeocodedLocationRequest implements TaxiMessage {

    private  double Latitude;
    private  double Longitude;

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public  void setLongitude(double longitude) {
        Longitude = longitude;
    }



    /**
     * Nests the coordinates under a "request" key, so the body reads
     * {"request":{"Latitude":..,"Longitude":..}}; a coordinate never set goes out as 0.0.
     */
    @Override
    public String toJson() throws JSONException {

        JSONObject requestJson = new JSONObject();
        JSONObject parent = new JSONObject();

        requestJson.put("Latitude", this.Latitude);
        requestJson.put("Longitude", this.Longitude);

        parent.put("request", requestJson);

        return parent.toString();

    }


    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // A null reply yields null rather than an empty response object.
        if (json != null) {
            GetGoogleGeocodedLocationResponse response = new GetGoogleGeocodedLocationResponse();
            response.fromJson(json);
            return response;
        }
        return null;
    }



    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray jsonArray) {
        return null;
    }

    /**
     * The flag is ignored, so the same name comes back either way.
     */
    @Override
    public String getType(boolean beautifyTypeString) {
        return "GetGoogleGeocodedLocation";
    }
}
