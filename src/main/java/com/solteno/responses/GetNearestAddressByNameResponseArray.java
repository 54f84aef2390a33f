package com.solteno.responses;

import com.here.sdk.core.GeoCoordinates;
import com.here.sdk.search.Place;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Address suggestions for a free-text search: parallel arrays of street names and their
 * coordinates. The coordinates are kept as text, the form in which the suggestion list hands them
 * on. The arrays are never null; an empty reply has length 0.
 */
public class GetNearestAddressByNameResponseArray extends TaxiMessageResponse {
    private static final String mStreetTag = "Street";
    private static final String mLatTag = "Lat";
    private static final String mLonTag = "Lon";

    private String[] street = new String[0];
    private String[] lat = new String[0];
    private String[] lon = new String[0];

    public String[] getStreet() {
        return street;
    }

    public String[] getLat() {
        return lat;
    }

    public String[] getLon() {
        return lon;
    }

    /**
     * Reads one address object {"Street", "Lat", "Lon"}; null leaves the arrays empty.
     */
    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        JSONArray rows = new JSONArray();
        if (json != null) {
            rows.put(json);
        }
        fromJsonArray(rows);
    }

    /**
     * Reads an array of {"Street": String, "Lat": number, "Lon": number}. A row without these
     * keys ends the parse there and keeps the rows before it.
     */
    @Override
    public void fromJsonArray(JSONArray jsonArray) {
        super.fromJsonArray(jsonArray);
        List<String> streets = new ArrayList<>();
        List<String> lats = new ArrayList<>();
        List<String> lons = new ArrayList<>();
        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject row = jsonArray.getJSONObject(i);
                    String rowStreet = row.getString(mStreetTag);
                    String rowLat = String.valueOf(row.getDouble(mLatTag));
                    String rowLon = String.valueOf(row.getDouble(mLonTag));
                    streets.add(rowStreet);
                    lats.add(rowLat);
                    lons.add(rowLon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setRows(streets, lats, lons);
    }

    /**
     * Takes HERE search results: the address text (the title when it is empty) and the place's
     * coordinates. Places without coordinates are skipped.
     */
    public void fromHereResults(List<Place> places) {
        List<String> streets = new ArrayList<>();
        List<String> lats = new ArrayList<>();
        List<String> lons = new ArrayList<>();
        if (places != null) {
            for (Place place : places) {
                GeoCoordinates coordinates = place.getGeoCoordinates();
                if (coordinates == null) {
                    continue;
                }
                String text = place.getAddress() != null ? place.getAddress().addressText : null;
                if (text == null || text.isEmpty()) {
                    text = place.getTitle();
                }
                streets.add(text);
                lats.add(String.valueOf(coordinates.latitude));
                lons.add(String.valueOf(coordinates.longitude));
            }
        }
        setRows(streets, lats, lons);
    }

    private void setRows(List<String> streets, List<String> lats, List<String> lons) {
        this.street = streets.toArray(new String[0]);
        this.lat = lats.toArray(new String[0]);
        this.lon = lons.toArray(new String[0]);
    }
}
