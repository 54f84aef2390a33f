package com.solteno.activity;

import android.os.Bundle;

import com.netinformatika.netcab.R;

/**
 * Shows the waiting target that the starting intent's extras carry.
 */
public class WaitingTargetsActivity extends ActivityConnected {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_targets);
    }
}
