// Stand-in for the HERE SDK's SearchCallback (not served here): the result of a search, on the main thread.
package com.here.sdk.search;

import java.util.List;

public interface SearchCallback {
    /** searchError is null on success; the list is never null (empty on error). */
    void onSearchCompleted(SearchError searchError, List<Place> list);
}
