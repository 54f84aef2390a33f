// Stand-in for the HERE SDK's search Address (not served here): a place's address as one line of text.
package com.here.sdk.search;

public final class Address {
    public final String addressText;

    Address(String addressText) {
        this.addressText = addressText;
    }
}
