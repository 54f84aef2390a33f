// Stand-in for the HERE SDK's WatermarkPlacement (not served here): where the map's watermark sits.
package com.here.sdk.mapviewlite;

public enum WatermarkPlacement {
    BOTTOM_LEFT,
    BOTTOM_CENTER
}
