/*
 * Encrypts single text values with AES in CBC mode, for request fields such as Login's email and
 * password. The key and IV are read again from AppSettings on each call. Null input gives null
 * output, and any cipher failure is rethrown unchecked.
 */
package com.solteno.model;

import android.util.Base64;

import com.solteno.util.AppSettings;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key and IV from the settings resources, Base64 output.
 */
public class RijndaelHelper {

    public static String Encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The key is the UTF-8 bytes of the setting, and AES accepts only 16, 24 or 32 bytes.
            // Any other length makes init throw, which ends up as the IllegalStateException.
            SecretKeySpec key = new SecretKeySpec(AppSettings.getRijndaelKey().getBytes(StandardCharsets.UTF_8), "AES");
            // CBC needs a 16-byte IV, so the setting must encode to exactly 16 UTF-8 bytes.
            IvParameterSpec iv = new IvParameterSpec(AppSettings.getRijndaelIv().getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 text on one line, without newline characters, so it fits as
            // a JSON string value.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }
}
