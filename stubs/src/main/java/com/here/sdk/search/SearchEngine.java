// Stand-in for the HERE SDK's SearchEngine (not served here): a small offline street search.
//
// API:
//   new SearchEngine()
//   void searchByText(String text, double lat, double lon, int maxItems, SearchCallback callback)
//
// The streets come from the class path resource "streets.json" (stubs/data/streets.json), a JSON array
// of objects {"street": "...", "lat": 44.8, "lon": 20.4}, read once on first successful use. A search
// keeps the streets whose name contains the trimmed text (case-insensitive), sorts them by distance
// from (lat, lon), nearest first, and keeps at most maxItems. Each result is a Place whose title and
// address text are the street name, with no categories, at the street's coordinates. The work runs off
// the main thread; the callback runs on the main thread with (null, places) on success, or with
// (SearchError, empty list): INVALID_ARGUMENT for an empty text or maxItems < 1, DATA_UNAVAILABLE when
// the file is missing or not that JSON, NO_RESULTS_FOUND when nothing matches.
package com.here.sdk.search;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.here.sdk.core.GeoCoordinates;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SearchEngine {
    private static final String TAG = "SearchEngine";
    private static final String DATA_RESOURCE = "streets.json";
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "here-search");
        thread.setDaemon(true);
        return thread;
    });
    private static List<Street> streets;

    public SearchEngine() {
    }

    public void searchByText(String text, double lat, double lon, int maxItems, SearchCallback callback) {
        executor.execute(() -> {
            List<Place> places = new ArrayList<>();
            SearchError error = search(text, lat, lon, maxItems, places);
            new Handler(Looper.getMainLooper()).post(() -> callback.onSearchCompleted(error, places));
        });
    }

    private static SearchError search(String text, double lat, double lon, int maxItems, List<Place> places) {
        if (text == null || text.trim().isEmpty() || maxItems < 1) {
            return SearchError.INVALID_ARGUMENT;
        }
        List<Street> all = loadStreets();
        if (all == null) {
            return SearchError.DATA_UNAVAILABLE;
        }
        String needle = text.trim().toLowerCase(Locale.ROOT);
        List<Street> matches = new ArrayList<>();
        for (Street street : all) {
            if (street.name.toLowerCase(Locale.ROOT).contains(needle)) {
                matches.add(street);
            }
        }
        Collections.sort(matches, Comparator.comparingDouble(s -> distanceMeters(lat, lon, s.lat, s.lon)));
        for (Street street : matches.subList(0, Math.min(maxItems, matches.size()))) {
            places.add(new Place(street.name, new Address(street.name), new Details(new ArrayList<>()),
                    new GeoCoordinates(street.lat, street.lon)));
        }
        return places.isEmpty() ? SearchError.NO_RESULTS_FOUND : null;
    }

    private static synchronized List<Street> loadStreets() {
        if (streets != null) {
            return streets;
        }
        ClassLoader loader = SearchEngine.class.getClassLoader();
        try (InputStream in = loader == null ? null : loader.getResourceAsStream(DATA_RESOURCE)) {
            if (in == null) {
                Log.w(TAG, DATA_RESOURCE + " is not on the class path");
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            List<Street> loaded = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                loaded.add(new Street(o.getString("street"), o.getDouble("lat"), o.getDouble("lon")));
            }
            streets = loaded;
            return streets;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "cannot read " + DATA_RESOURCE, e);
            return null;
        }
    }

    /** Great-circle distance (haversine) in meters. */
    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    private static final class Street {
        final String name;
        final double lat;
        final double lon;

        Street(String name, double lat, double lon) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }
    }
}
