/*
 * Robolectric tests that build MyFirebaseMessagingService with setupService and call its callbacks
 * directly. In one, a new token must reach the TaxiServer stub for the signed-in user and be kept
 * in Settings. In the other, an incoming message must be broadcast inside the app, with its type
 * as the action.
 */
package com.solteno.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.solteno.Settings;
import com.solteno.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private TaxiServer server;

    @Before
    public void setUp() {
        server = TestSupport.freshApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newTokenReachesTheServer() {
        // The email and password in Settings match this user, so the stub can find the user by
        // credentials; plain values pass its decryption step unchanged.
        server.addUser("ana@mail.test", "secret", "Ana", "Ilic", "+381641111111");
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.setEmail("ana@mail.test");
        settings.setPassword("secret");

        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");

        // The stub sets firebaseToken only in UpdateFirebaseInstanceId and
        // AddAppUserLocallyForEkstra, so this wait is met once one of those calls arrives with the
        // user's credentials.
        TestSupport.await(() -> "token-1".equals(server.user("ana@mail.test").firebaseToken));
        assertEquals("token-1", settings.getPushNotificationToken());
    }

    @Test
    public void pushBecomesTheBroadcastOfItsType() {
        Bundle data = new Bundle();
        data.putString("type", "VEHICLE_ARRIVED");
        data.putString("message", "Your taxi is here");

        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the one from this message.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("VEHICLE_ARRIVED", broadcast.getAction());
        // The broadcast must be limited to the app's own package.
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals("Your taxi is here", broadcast.getStringExtra("message"));
    }
}
