package com.solteno.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's Settings.Secure.ANDROID_ID, sent where the service expects an imei.
 */
public class AndroidId {
    private final Context context;

    public AndroidId(Context context) {
        this.context = context;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
