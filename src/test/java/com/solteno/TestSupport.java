package com.solteno;

import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.solteno.service.MyFirebaseMessagingService;
import com.solteno.util.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.TaxiServer;

/**
 * Shared test steps: a fresh app state with the stand-in taxi server on the settings' port, setting
 * values the way a build variant would, and a bounded wait on the main looper for replies.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Clears the app's static state (as a new process would) and starts the stand-in server. */
    public static TaxiServer freshApp() {
        set(Settings.class, "settings", null);
        set(com.solteno.model.Model.class, "currentState", null);
        set(com.solteno.model.Model.class, "alternateHosts", null);
        AppSettings.initialize(RuntimeEnvironment.getApplication());
        String host = AppSettings.getHost();
        int port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
        // Another build on this machine may hold the port for a moment: wait for it, bounded.
        for (int tries = 0; ; tries++) {
            try {
                return TaxiServer.start(port);
            } catch (IllegalStateException e) {
                if (tries == 300) {
                    throw e;
                }
                sleep(100);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A push of the given type as Firebase Messaging hands it to the app's service; the broadcast is delivered. */
    public static void push(String type, String title, String message) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("title", title);
        data.putString("message", message);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        ShadowLooper.shadowMainLooper().idle();
    }

    /** Sets a private static field, e.g. an AppSettings value. */
    public static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (its clock keeping pace) until done holds; fails after ten seconds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
