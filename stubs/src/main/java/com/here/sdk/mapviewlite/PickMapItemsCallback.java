// Stand-in for the HERE SDK's PickMapItemsCallback (not served here): the map items found at a point,
// on the main thread. The stand-in renderer draws no items, so the list it hands over is empty.
package com.here.sdk.mapviewlite;

import java.util.List;

public interface PickMapItemsCallback {
    void onMapItemsPicked(List<Object> mapItems);
}
