// Stand-in for the HERE SDK's search Place (not served here): one search result, with a title, an
// address, details and coordinates.
package com.here.sdk.search;

import com.here.sdk.core.GeoCoordinates;

public final class Place {
    private final String title;
    private final Address address;
    private final Details details;
    private final GeoCoordinates geoCoordinates;

    Place(String title, Address address, Details details, GeoCoordinates geoCoordinates) {
        this.title = title;
        this.address = address;
        this.details = details;
        this.geoCoordinates = geoCoordinates;
    }

    public String getTitle() {
        return title;
    }

    public Address getAddress() {
        return address;
    }

    public Details getDetails() {
        return details;
    }

    public GeoCoordinates getGeoCoordinates() {
        return geoCoordinates;
    }

    @Override
    public String toString() {
        return "Place{" + title + " @ " + geoCoordinates + "}";
    }
}
