// Stand-in for the HERE SDK's map schemes (not served here): the scheme names a scene to load.
package com.here.sdk.mapviewlite;

public enum MapScheme {
    NORMAL_DAY
}
