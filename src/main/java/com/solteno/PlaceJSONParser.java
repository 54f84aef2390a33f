package com.solteno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns a Google Places autocomplete reply {"predictions": [{"description", "place_id"}, ...]}
 * into rows keyed "description" and "place_id".
 */
public class PlaceJSONParser {

    public List<HashMap<String, String>> parse(JSONObject jObject) {
        List<HashMap<String, String>> places = new ArrayList<>();
        JSONArray predictions = jObject.optJSONArray("predictions");
        if (predictions == null) {
            return places;
        }
        for (int i = 0; i < predictions.length(); i++) {
            JSONObject prediction = predictions.optJSONObject(i);
            if (prediction == null) {
                continue;
            }
            HashMap<String, String> place = new HashMap<>();
            place.put("description", prediction.optString("description", ""));
            place.put("place_id", prediction.optString("place_id", ""));
            places.add(place);
        }
        return places;
    }
}
