// Stand-in for the HERE SDK's MapOverlay (not served here): an Android view shown over the map at
// given coordinates.
package com.here.sdk.mapviewlite;

import android.view.View;

import com.here.sdk.core.GeoCoordinates;

public class MapOverlay<T extends View> {
    private final T view;
    private final GeoCoordinates coordinates;

    public MapOverlay(T view, GeoCoordinates coordinates) {
        this.view = view;
        this.coordinates = coordinates;
    }

    public T getView() {
        return view;
    }

    public GeoCoordinates getCoordinates() {
        return coordinates;
    }
}
