// Stand-in for Firebase Auth's FirebaseUser (not served here): the signed-in user's id and phone number.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FirebaseUser {
    private final String uid;
    private final String phoneNumber;

    FirebaseUser(@NonNull String uid, @Nullable String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @Nullable
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
