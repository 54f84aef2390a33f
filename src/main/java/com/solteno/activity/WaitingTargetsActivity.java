package com.solteno.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.netinformatika.netcab.R;

/**
 * Shows the waiting target that the starting intent's extras carry: the push's "message" (the
 * NEW_WAITING_TARGET notification starts it with the push data as extras).
 */
public class WaitingTargetsActivity extends ActivityConnected {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_targets);
        ((TextView) findViewById(R.id.waiting_target_text)).setText(getIntent().getStringExtra("message"));
    }
}
