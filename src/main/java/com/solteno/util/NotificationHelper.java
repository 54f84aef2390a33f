/*
 * Each call builds and posts one notification. It makes sure the channel exists, chooses the
 * intent a tap will start, and derives one number that serves both as the PendingIntent request
 * code and as the notification id.
 */
package com.solteno.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.netinformatika.netcab.R;

/**
 * Posts a notification whose title and text are the intent's "title" and "message" extras.
 * Tapping it starts the intent; an intent naming no activity (a push broadcast) opens the app's
 * launcher screen with the same extras instead.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "taxi_notifications";

    public void ShowNotification(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel again with the same id does not duplicate it. The version check
            // keeps NotificationChannel off releases older than Android 8.0, which lack it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent tapIntent = intent;
        // A push broadcast carries only an action and package, so its component is null. If the
        // package has no launcher activity, the original intent is kept as the tap target.
        if (intent.getComponent() == null) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.putExtras(intent);
                tapIntent = launchIntent;
            }
        }

        // Falls back to the app name when the push had no title. A missing "message" extra leaves
        // the notification text null.
        String title = intent.getStringExtra("title");
        if (title == null) {
            title = context.getString(R.string.app_name);
        }
        // Masking to the low 28 bits keeps the id non-negative; for example, millis 0x18F0A1B2C3D
        // gives 0xA1B2C3D. Each new id gives a separate PendingIntent, so FLAG_UPDATE_CURRENT does
        // not overwrite an earlier notification's extras.
        int id = (int) (System.currentTimeMillis() & 0x0fffffff);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
