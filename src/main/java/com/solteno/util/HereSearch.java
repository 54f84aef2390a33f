package com.solteno.util;

import android.content.Context;

import com.here.sdk.search.SearchCallback;
import com.here.sdk.search.SearchEngine;

/**
 * Address search through the HERE search engine, biased to the given position. Results arrive
 * on the main thread.
 */
public class HereSearch {
    private static final int MAX_ITEMS = 10;

    private final SearchEngine searchEngine = new SearchEngine();

    /**
     * The engine needs no context; the parameter is the screen that searches.
     */
    public HereSearch(Context context) {
    }

    public void getSearchResults(String text, double lat, double lon, SearchCallback callback) {
        searchEngine.searchByText(text, lat, lon, MAX_ITEMS, callback);
    }
}
