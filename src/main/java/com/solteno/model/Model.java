/*
 * Keeps app-wide session state in static fields. Only currentState is persisted. saveModelState
 * writes the enum's name, and loadModelState reads it back, so a restored state counts only after
 * loadModelState has run.
 */
package com.solteno.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.solteno.util.AlternateHost;

import java.util.ArrayList;

/**
 * App-wide session state. currentState survives restarts through SharedPreferences;
 * alternateHosts is filled from SendMessageTask's ekstra listener and starts null.
 */
public class Model {
    private static final String PREFS_NAME = "model_state";
    private static final String PREF_SESSION_STATE = "session_state";

    public enum SessionState {
        WithoutOrder,
        OrderActive
    }

    public static SessionState currentState = SessionState.WithoutOrder;
    public static ArrayList<AlternateHost> alternateHosts = null;

    public static void loadModelState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The state is stored as the enum constant's name; a missing key reads as WithoutOrder.
        String state = preferences.getString(PREF_SESSION_STATE, SessionState.WithoutOrder.name());
        try {
            currentState = SessionState.valueOf(state);
        } catch (IllegalArgumentException e) {
            currentState = SessionState.WithoutOrder;
        }
    }

    public static void saveModelState(Context context) {
        // A null currentState is saved as WithoutOrder, because name() would throw on null.
        SessionState state = currentState != null ? currentState : SessionState.WithoutOrder;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_SESSION_STATE, state.name())
                .apply();
    }
}
