/*
 * Robolectric tests of how the running app reacts to outside events. Server pushes become
 * notifications whose tap intents carry the pushed text or open the waiting-target screen.
 * Connectivity and location-provider changes drive a dialog and the activity's mLocationEnabled
 * flag. Each test gets a TaxiServer from TestSupport.freshApp in setUp, which tearDown stops, and
 * builds ActivityAutologin before it sends any event.
 */
package com.solteno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.netinformatika.netcab.R;
import com.solteno.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityConnectedTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private TaxiServer server;

    @Before
    public void setUp() {
        server = TestSupport.freshApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Pulls the Intent saved inside the notification's PendingIntent through its Robolectric
     * shadow, so a test can see where a tap would lead without firing it.
     */
    private Intent tapIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushOnAnOpenScreenPostsANotification() {
        Robolectric.buildActivity(ActivityAutologin.class).setup();

        // A MESSAGE_TO_CUSTOMER push is expected to post nothing, so the count is 0 here and only
        // becomes 1 after the discount push.
        TestSupport.push("MESSAGE_TO_CUSTOMER", "Note", "Nothing to show");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        TestSupport.push("PRICE_DISCOUNT_APPLIED", "Discount", "10% off this ride");
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Discount", shadowOf(notification).getContentTitle());
        assertEquals("10% off this ride", shadowOf(notification).getContentText());
        // The notification must sit on a channel the app registered; it is compared with the first
        // channel the manager lists.
        assertEquals(notification.getChannelId(), notifications.getNotificationChannels().get(0).getId());
        assertEquals("10% off this ride", tapIntent(notification).getStringExtra("message"));
    }

    @Test
    public void waitingTargetNotificationOpensItsScreen() {
        Robolectric.buildActivity(ActivityAutologin.class).setup();

        TestSupport.push("NEW_WAITING_TARGET", "New target", "Ilica 5, waiting since 10:15");

        Intent tap = tapIntent(shadowOf(notifications).getAllNotifications().get(0));
        // The tap must target WaitingTargetsActivity, and building that screen from the same
        // intent must show the pushed text, so the extras carry it through.
        assertEquals(WaitingTargetsActivity.class.getName(), tap.getComponent().getClassName());
        WaitingTargetsActivity screen = Robolectric.buildActivity(WaitingTargetsActivity.class, tap).setup().get();
        assertEquals("Ilica 5, waiting since 10:15",
                ((TextView) screen.findViewById(R.id.waiting_target_text)).getText().toString());
    }

    @Test
    public void networkAndLocationChangesArriveOncePerChange() {
        ActivityAutologin activity = Robolectric.buildActivity(ActivityAutologin.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();

        // Two identical broadcasts while offline must still show exactly one dialog, so the
        // handling reacts to a change of state rather than to each broadcast.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast delivery is queued on the main looper; idling it runs the receivers before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Restoring the network saved before going offline makes the next broadcast a change back
        // to online, which must dismiss the same dialog.
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the flag drops to false; turning only GPS back on restores it,
        // so one enabled provider is enough.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.mLocationEnabled);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mLocationEnabled);
    }
}
