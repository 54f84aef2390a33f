// Stand-in for the HERE SDK's GestureDetector (not served here): takes the map view's touch events.
// The stand-in map neither pans nor zooms, so events are taken and dropped.
package com.here.sdk.gestures;

import android.view.MotionEvent;

public final class GestureDetector {
    private final Gestures gestures;

    public GestureDetector(Gestures gestures) {
        this.gestures = gestures;
    }

    public Gestures getGestures() {
        return gestures;
    }

    public void processMotionEvent(MotionEvent motionEvent) {
    }
}
