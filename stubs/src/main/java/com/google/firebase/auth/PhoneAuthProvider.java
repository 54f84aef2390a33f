// Stand-in for Firebase Auth's PhoneAuthProvider (not served here): verifyPhoneNumber "sends" a new
// random six-digit code to the number (kept in codesSentTo, the phone's inbox, for a test to read)
// and hands the verification id to onCodeSent on the main thread. A credential made with
// getCredential signs in through FirebaseAuth.signInWithCredential when its code is the last one
// sent to that verification's number (a resend makes the earlier codes wrong).
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static PhoneAuthProvider instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> numbers = new HashMap<>();      // verification id -> phone number
    private final Map<String, List<String>> inbox = new HashMap<>();  // phone number -> codes sent

    private PhoneAuthProvider() {
    }

    @NonNull
    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null) {
            instance = new PhoneAuthProvider();
        }
        return instance;
    }

    public synchronized void verifyPhoneNumber(@NonNull String phoneNumber, long timeout, @NonNull TimeUnit unit,
                                               @NonNull Activity activity,
                                               @NonNull OnVerificationStateChangedCallbacks callbacks) {
        String verificationId = UUID.randomUUID().toString();
        numbers.put(verificationId, phoneNumber);
        codesSentTo(phoneNumber).add(String.format("%06d", random.nextInt(1000000)));
        new Handler(Looper.getMainLooper()).post(() -> callbacks.onCodeSent(verificationId));
    }

    @NonNull
    public static PhoneAuthCredential getCredential(@NonNull String verificationId, @NonNull String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The codes sent to a phone number, oldest first. */
    @NonNull
    public synchronized List<String> codesSentTo(@NonNull String phoneNumber) {
        return inbox.computeIfAbsent(phoneNumber, n -> new ArrayList<>());
    }

    /** The phone number the credential proves, or null when its code is not the last one sent. */
    synchronized String verifiedPhoneNumber(PhoneAuthCredential credential) {
        String phoneNumber = numbers.get(credential.verificationId);
        List<String> codes = phoneNumber == null ? null : inbox.get(phoneNumber);
        return codes != null && codes.get(codes.size() - 1).equals(credential.smsCode) ? phoneNumber : null;
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(@NonNull String verificationId) {
        }
    }
}
