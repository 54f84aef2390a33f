// Stand-in for FirebaseUI Auth's sign-in screens (not served here), phone provider only: one plain
// screen that answers AuthUI's ACTION_SIGN_IN. The number typed (with + and country code) gets a code
// through PhoneAuthProvider; the field and button then take the code, which signs in with FirebaseAuth
// and returns RESULT_OK; a wrong code shows an error and stays; back returns RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

public class KickoffActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText field = new EditText(this);
        field.setHint("Phone number");
        Button button = new Button(this);
        button.setText("Verify");
        button.setOnClickListener(v -> PhoneAuthProvider.getInstance().verifyPhoneNumber(field.getText().toString(),
                60, TimeUnit.SECONDS, this, new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(@NonNull String verificationId) {
                        field.setText("");
                        field.setHint("Code");
                        button.setText("Sign in");
                        button.setOnClickListener(w -> FirebaseAuth.getInstance()
                                .signInWithCredential(PhoneAuthProvider.getCredential(verificationId, field.getText().toString()))
                                .addOnCompleteListener(KickoffActivity.this, task -> {
                                    if (task.isSuccessful()) {
                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        field.setError("Wrong code");
                                    }
                                }));
                    }
                }));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(field);
        layout.addView(button);
        setContentView(layout);
    }
}
