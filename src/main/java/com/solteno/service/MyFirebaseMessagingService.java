package com.solteno.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.requests.UpdateFirebaseInstanceId;
import com.solteno.util.AndroidId;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Push service. A new token is sent to the taxi service; a push whose data "type" is one of the
 * known notifications becomes an ordered broadcast of that action to this app, with the data as
 * string extras (e.g. "title", "message"), which ActivityConnected turns into a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    private static final String DATA_TYPE = "type";
    private static final List<String> ACTIONS = Arrays.asList(
            "NEW_WAITING_TARGET",
            "MESSAGE_TO_CUSTOMER",
            "VEHICLE_ARRIVED",
            "PAYMENT_COMPLETED_SUCCESSFULLY",
            "PRICE_DISCOUNT_APPLIED");

    @Override
    public void onNewToken(@NonNull String token) {
        Settings.getInstance(this).setPushNotificationToken(token);
        sendRegistrationToServer(token, this);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data.get(DATA_TYPE);
        if (type == null || !ACTIONS.contains(type)) {
            Log.d(TAG, "Push without a known type: " + type);
            return;
        }
        Intent intent = new Intent(type);
        intent.setPackage(getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        sendOrderedBroadcast(intent, null);
    }

    /**
     * Sends UpdateFirebaseInstanceId with the device id, the token and the stored user
     * (email, password, authenticated user id, phone); the reply is not awaited.
     */
    public static void sendRegistrationToServer(String token, Context context) {
        Settings settings = Settings.getInstance(context);
        UpdateFirebaseInstanceId request = new UpdateFirebaseInstanceId(
                new AndroidId(context).getAndroidId(),
                token,
                settings.getEmail(),
                settings.getPassword(),
                settings.getAuthenticatedUserId(),
                settings.getMobile());
        new SendMessageTask(null, context.getApplicationContext()).execute(request);
    }
}
