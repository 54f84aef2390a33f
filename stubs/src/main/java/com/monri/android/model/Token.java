// Stand-in for the Monri Android SDK's Token (not served here): a card token by id.
package com.monri.android.model;

public class Token {
    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
