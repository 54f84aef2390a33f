package com.solteno.dialogs;

import android.app.Activity;
import android.app.Dialog;

/**
 * Progress dialog of a screen. Built in field initialisers, so the constructor only keeps the
 * activity.
 */
public class LoadingDialog {
    private final Activity activity;
    private Dialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public void hideLoading() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
