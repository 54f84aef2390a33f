// Stand-in for the Monri Android SDK's MonriTextUtils (not served here): SHA-512 digest of a text.
package com.monri.android;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MonriTextUtils {
    private MonriTextUtils() {
    }

    /** Lower-case hex SHA-512 of the UTF-8 bytes of input. */
    public static String sha512HashInput(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-512").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-512 is not available", e);
        }
    }
}
