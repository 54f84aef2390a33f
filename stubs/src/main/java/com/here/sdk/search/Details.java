// Stand-in for the HERE SDK's search Details (not served here): a place's category names.
package com.here.sdk.search;

import java.util.List;

public final class Details {
    public final List<String> categories;

    Details(List<String> categories) {
        this.categories = categories;
    }
}
