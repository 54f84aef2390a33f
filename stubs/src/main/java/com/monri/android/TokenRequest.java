// Stand-in for the Monri Android SDK's TokenRequest (not served here): the merchant's token id, its
// digest and the timestamp the digest was made at.
package com.monri.android;

public class TokenRequest {
    final String token;
    final String digest;
    final String timestamp;

    public TokenRequest(String token, String digest, String timestamp) {
        this.token = token;
        this.digest = digest;
        this.timestamp = timestamp;
    }
}
