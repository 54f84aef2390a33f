// Stand-in for the HERE SDK's SearchError (not served here): why a search gave no places.
package com.here.sdk.search;

public enum SearchError {
    /** The text was empty or maxItems was not positive. */
    INVALID_ARGUMENT,
    /** The street data (class path resource "streets.json") is missing or unreadable. */
    DATA_UNAVAILABLE,
    /** Nothing matched the text. */
    NO_RESULTS_FOUND
}
