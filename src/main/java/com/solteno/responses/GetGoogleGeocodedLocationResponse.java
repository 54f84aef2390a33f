package com.solteno.responses;

import org.json.JSONObject;

/**
 * Reply to GetGoogleGeocodedLocation: the address found for a coordinate pair and that address's
 * own coordinates. The address stays null when the reply has none; a JSON null reads as the text
 * "null", which the caller also treats as no address.
 */
public class GetGoogleGeocodedLocationResponse extends TaxiMessageResponse {
    private static final String mAddressTag = "Address";
    private static final String mLatitudeTag = "Latitude";
    private static final String mLongitudeTag = "Longitude";

    private String address;
    private double latitude;
    private double longitude;

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json == null) {
            return;
        }
        address = json.optString(mAddressTag, null);
        latitude = json.optDouble(mLatitudeTag, 0);
        longitude = json.optDouble(mLongitudeTag, 0);
    }
}
