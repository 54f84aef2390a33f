package com.solteno.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.netinformatika.netcab.R;

/**
 * Sign-in by phone: hosts FragmentPhoneAuthentication, then FragmentOtpAuthentication.
 */
public class ActivityPhoneAuthentication extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_authentication);
    }
}
