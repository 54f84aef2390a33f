package com.solteno.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.netinformatika.netcab.R;

import java.util.concurrent.TimeUnit;

/**
 * Sign-in by phone: hosts FragmentPhoneAuthentication, then FragmentOtpAuthentication. A valid
 * number gets a code by SMS (Firebase phone auth); the right code signs the user in and returns
 * RESULT_OK, a wrong one tells the code fragment that authentication failed.
 */
public class ActivityPhoneAuthentication extends AppCompatActivity implements FragmentPhoneAuthentication.FragmentPhoneAuthenticationListener, FragmentOtpAuthentication.FragmentOtpAuthenticationListener {

    private String phoneNumber;
    private String verificationId;
    private FragmentOtpAuthentication otpFragment;

    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(@NonNull String id) {
            verificationId = id;
            if (otpFragment != null && otpFragment.isAdded()) {
                // A resent code: count down again before the next resend.
                otpFragment.startResendCodeTimer();
            } else {
                otpFragment = new FragmentOtpAuthentication();
                otpFragment.setPhoneNumber(phoneNumber);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, otpFragment)
                        .addToBackStack(null)
                        .commit();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_authentication);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new FragmentPhoneAuthentication())
                    .commit();
        }
    }

    @Override
    public void initiatePhoneAuthentication(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, this, callbacks);
    }

    @Override
    public void resendVerificationCode() {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, this, callbacks);
    }

    @Override
    public void otpCodeEntered(String otpCode) {
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId, otpCode))
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        otpFragment.authenticationFailed();
                    }
                });
    }
}
