// Stand-in for Firebase Auth (not served here): a sign-in service that keeps the signed-in user in
// memory for the life of the process and tells its listeners when that user changes. A listener is
// called once at once when it is added, with the current state. A phone credential (PhoneAuthProvider)
// signs in the user of that number, who keeps one uid for the life of the process.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> uids = new HashMap<>();  // phone number -> uid
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Signs in the user of the credential's phone number; fails when the code is wrong. */
    @NonNull
    public synchronized Task<AuthResult> signInWithCredential(@NonNull PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.getInstance().verifiedPhoneNumber(credential);
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseException("The verification code is invalid"));
        }
        String uid = uids.computeIfAbsent(phoneNumber, n -> UUID.randomUUID().toString());
        updateCurrentUser(new FirebaseUser(uid, phoneNumber));
        return Tasks.forResult(new AuthResult() {
        });
    }

    /** Signs a user in (or out with null) and tells every listener; for the sign-in paths of this package. */
    void updateCurrentUser(@Nullable FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
    }

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }
}
