// Stand-in for the HERE SDK's Gestures (not served here): the map's gesture settings. The stand-in
// map has no gesture listeners, so this holds nothing yet.
package com.here.sdk.gestures;

public final class Gestures {
    public Gestures() {
    }
}
