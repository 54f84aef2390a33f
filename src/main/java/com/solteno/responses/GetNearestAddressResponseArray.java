package com.solteno.responses;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Addresses nearest to a coordinate pair, nearest first: parallel arrays of street names,
 * latitudes and longitudes. The arrays are never null; an empty reply has length 0.
 */
public class GetNearestAddressResponseArray extends TaxiMessageResponse {
    private static final String mStreetTag = "Street";
    private static final String mLatTag = "Lat";
    private static final String mLonTag = "Lon";

    private String[] street = new String[0];
    private double[] lat = new double[0];
    private double[] lon = new double[0];

    public String[] getStreet() {
        return street;
    }

    public double[] getLat() {
        return lat;
    }

    public double[] getLon() {
        return lon;
    }

    /**
     * Reads an array of {"Street": String, "Lat": number, "Lon": number}. A row without these
     * keys ends the parse there and keeps the rows before it.
     */
    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        int length = jsonArray != null ? jsonArray.length() : 0;
        String[] streets = new String[length];
        double[] lats = new double[length];
        double[] lons = new double[length];
        int count = 0;
        try {
            for (; count < length; count++) {
                JSONObject row = jsonArray.getJSONObject(count);
                String rowStreet = row.getString(mStreetTag);
                double rowLat = row.getDouble(mLatTag);
                double rowLon = row.getDouble(mLonTag);
                streets[count] = rowStreet;
                lats[count] = rowLat;
                lons[count] = rowLon;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.street = Arrays.copyOf(streets, count);
        this.lat = Arrays.copyOf(lats, count);
        this.lon = Arrays.copyOf(lons, count);
    }
}
