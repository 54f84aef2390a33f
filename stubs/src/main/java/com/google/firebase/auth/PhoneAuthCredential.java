// Stand-in for Firebase Auth's PhoneAuthCredential (not served here): a verification id and the code
// the user typed, checked when FirebaseAuth.signInWithCredential is called.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
