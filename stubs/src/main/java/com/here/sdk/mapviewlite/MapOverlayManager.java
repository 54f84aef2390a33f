// Stand-in for the HERE SDK's MapOverlayManager (not served here): keeps the map's overlays and adds
// their views to the map view (and removes them again). The stand-in renderer does not project
// coordinates, so overlay views keep their own layout position.
package com.here.sdk.mapviewlite;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

final class MapOverlayManager {
    private final MapViewLite mapView;
    private final List<MapOverlay> overlays = new ArrayList<>();

    MapOverlayManager(MapViewLite mapView) {
        this.mapView = mapView;
    }

    void addMapOverlay(MapOverlay<?> mapOverlay) {
        if (overlays.contains(mapOverlay)) {
            return;
        }
        overlays.add(mapOverlay);
        View view = mapOverlay.getView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mapView.addView(view);
    }

    void removeMapOverlay(MapOverlay<?> mapOverlay) {
        if (overlays.remove(mapOverlay)) {
            mapView.removeView(mapOverlay.getView());
        }
    }

    List<MapOverlay> getMapOverlays() {
        return new ArrayList<>(overlays);
    }
}
