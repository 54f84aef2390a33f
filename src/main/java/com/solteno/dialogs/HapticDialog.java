package com.solteno.dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.netinformatika.netcab.R;

/**
 * Message dialog with one or two buttons. Built in field initialisers, so the constructor only
 * keeps the activity; the AlertDialog is made when it is shown.
 */
public class HapticDialog {

    public enum HapticDialogButtonType {
        YesNo,
        Close,
        Confirm
    }

    public enum HapticDialogResponse {
        Yes,
        No,
        Close
    }

    public enum HapticDialogType {
        DoNothing
    }

    public interface HapticDialogListener {
        void onDialogResponse(HapticDialogResponse response, HapticDialogType type, Object value);
    }

    private final Activity activity;
    private AlertDialog dialog;

    public HapticDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * YesNo answers Yes or No, Close answers Close, Confirm (an OK button) answers Yes. The
     * listener gets the type it was shown with and no value.
     */
    public void showHapticDialog(String title, String message, HapticDialogButtonType buttonType,
                                 HapticDialogListener listener, HapticDialogType dialogType) {
        if (activity.isFinishing()) {
            return;
        }
        hideHapticDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false);
        switch (buttonType) {
            case YesNo:
                builder.setPositiveButton(R.string.haptic_dialog_yes,
                        (d, which) -> listener.onDialogResponse(HapticDialogResponse.Yes, dialogType, null));
                builder.setNegativeButton(R.string.haptic_dialog_no,
                        (d, which) -> listener.onDialogResponse(HapticDialogResponse.No, dialogType, null));
                break;
            case Close:
                builder.setPositiveButton(R.string.close,
                        (d, which) -> listener.onDialogResponse(HapticDialogResponse.Close, dialogType, null));
                break;
            case Confirm:
                builder.setPositiveButton(R.string.haptic_dialog_ok,
                        (d, which) -> listener.onDialogResponse(HapticDialogResponse.Yes, dialogType, null));
                break;
        }
        dialog = builder.create();
        dialog.show();
    }

    public void hideHapticDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
