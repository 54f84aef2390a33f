/*
 * Drives the launcher ActivityAutologin against a local TaxiServer: login with stored credentials,
 * a Firebase phone user signed in to the service, the no-network dialog, sign-in through
 * FirebaseUI or the custom phone screen, an email from a deep link, and the location permission
 * with its tracker. Phone sign-in uses ActivityPhoneAuthenticationTest's helpers and PHONE, and
 * tearDown signs out again so a Firebase user does not carry into the next test. Started
 * activities are checked through shadowOf, and await runs the main looper until the launcher
 * finishes or shows its answer.
 */
package com.solteno.activity;

import static com.solteno.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.KickoffActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.provider.FirebaseInitProvider;
import com.netinformatika.netcab.R;
import com.solteno.FusedLocationTracker;
import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.TestSupport;
import com.solteno.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import stubserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityAutologinTest {

    /**
     * Shared with ActivityPhoneAuthenticationTest, so sign-ins there and here use the number the
     * assertions look up on the server.
     */
    private static final String PHONE = ActivityPhoneAuthenticationTest.PHONE;

    private TaxiServer server;
    private Settings settings;

    @Before
    public void setUp() {
        server = TestSupport.freshApp();
        settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        // The host starts the manifest's providers (FirebaseApp) before the app's code; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void tearDown() {
        server.stop();
        ActivityPhoneAuthenticationTest.signOut();
    }

    /**
     * Each call builds a new activity and runs it through create, start and resume.
     */
    private static ActivityAutologin launch(Intent intent) {
        return Robolectric.buildActivity(ActivityAutologin.class, intent).setup().get();
    }

    /**
     * Class name of the next activity the given one started; fails with NullPointerException if
     * none was started.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The sign-in screen's answer reaches the stopped launcher, which logs PHONE's user in and opens the main screen. */
    private void returnToTheLauncherSignedIn(ActivityController<ActivityAutologin> controller, Intent signInIntent, Activity signIn) {
        // The caller must already have paused and stopped the launcher; restart, result, then
        // resume follows a real return from a started activity, and the result carries only the
        // sign-in screen's code, no data.
        ActivityAutologin activity = controller.get();
        controller.restart();
        shadowOf(activity).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), null);
        controller.resume();

        await(activity::isFinishing);
        assertEquals(server.userByPhone(PHONE).id, settings.getIdAppUser());
        assertEquals(MainActivity.class.getName(), started(activity));
    }

    @Test
    public void aStoredAccountLogsIn() {
        server.addUser("ana@localhost", "secret", "Ana", "Babic", "");
        settings.setEmail("ana@localhost");
        settings.setPassword("secret");
        settings.setLoginActive(true);

        ActivityAutologin activity = launch(new Intent());
        // A correct stored login finishes the launcher and opens MainActivity with
        // CONNECTION_STATE 4.
        await(activity::isFinishing);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(4, main.getIntExtra("com.solteno.CONNECTION_STATE", 0));

        // A wrong password keeps the launcher open with a snackbar and the login button shown
        // again.
        settings.setPassword("wrong");
        ActivityAutologin refused = launch(new Intent());
        int snackbar = com.google.android.material.R.id.snackbar_text;
        await(() -> refused.findViewById(snackbar) != null);
        assertEquals("Login failed, try again", ((TextView) refused.findViewById(snackbar)).getText().toString());
        assertEquals(View.VISIBLE, refused.findViewById(R.id.loginButtonStartup).getVisibility());

        // With the server down the login ends in an error code: the spinner goes and the button is back.
        server.stop();
        ActivityAutologin unanswered = launch(new Intent());
        await(() -> unanswered.findViewById(snackbar) != null);
        assertEquals(View.VISIBLE, unanswered.findViewById(R.id.loginButtonStartup).getVisibility());
        assertEquals(View.GONE, unanswered.findViewById(R.id.autoLoginProgress).getVisibility());
    }

    @Test
    public void aPhoneUserIsSignedInToTheService() {
        server.addUser("ana@localhost", "", "Ana", "Babic", PHONE);
        ActivityPhoneAuthenticationTest.signIn(new Intent());
        // The token gets a value here so the test can see it cleared later.
        settings.setPushNotificationToken("old");

        ActivityAutologin activity = launch(new Intent());
        await(activity::isFinishing);
        // The launcher takes the ids, email, name and surname from the server's record for PHONE
        // and marks the login active.
        TaxiServer.User user = server.userByPhone(PHONE);
        assertEquals(user.id, settings.getIdAppUser());
        assertEquals(user.authenticationId, settings.getAuthenticatedUserId());
        assertEquals("ana@localhost Ana Babic", settings.getEmail() + " " + settings.getName() + " " + settings.getSurname());
        assertTrue(settings.getLoginActive());
        assertEquals(MainActivity.class.getName(), started(activity));
        // This host has no Play services, so FirebaseInstanceId has no token: nothing to send.
        await(() -> settings.getPushNotificationToken().isEmpty());

        // With an app user id MainActivity opens at once, or WaitingTargetsActivity for activityCode 1.
        assertEquals(MainActivity.class.getName(), started(launch(new Intent())));
        assertEquals(WaitingTargetsActivity.class.getName(), started(launch(new Intent().putExtra("activityCode", 1))));
    }

    @Test
    public void withoutNetworkTheConnectivityDialogShows() {
        // No active network makes the launcher show the connectivity dialog; location is granted
        // first so the launch asks for no permission.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        ActivityAutologin activity = launch(new Intent());
        // The positive button opens the wireless settings for a result; on a new launch the
        // negative button finishes the activity.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        activity = launch(new Intent());
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The click's work may be posted, so the main looper is idled after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLoginButtonSignsInThroughFirebaseUi() {
        ActivityController<ActivityAutologin> controller = Robolectric.buildActivity(ActivityAutologin.class).setup();
        ActivityAutologin activity = controller.get();
        View button = activity.findViewById(R.id.loginButtonStartup);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        ShadowActivity.IntentForResult firebaseUi = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in intent resolves to FirebaseUI's KickoffActivity and uses request code 0.
        assertEquals(KickoffActivity.class.getName(), firebaseUi.intent.resolveActivity(activity.getPackageManager()).getClassName());
        assertEquals(0, firebaseUi.requestCode);
        // Backing out of FirebaseUI hands its result code back, and the login button is still
        // offered.
        KickoffActivity back = Robolectric.buildActivity(KickoffActivity.class, new Intent(firebaseUi.intent)).setup().get();
        back.onBackPressed();
        shadowOf(activity).receiveResult(firebaseUi.intent, shadowOf(back).getResultCode(), null);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        firebaseUi = shadowOf(activity).getNextStartedActivityForResult();
        // The launcher is stopped while the sign-in screen runs, as it would be behind it.
        controller.pause().stop();
        KickoffActivity signIn = Robolectric.buildActivity(KickoffActivity.class, new Intent(firebaseUi.intent)).setup().get();
        // On the sign-in screen the first child is the text field and the second the button; the
        // same pair takes the phone number, then the code sent to it.
        ViewGroup screen = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) screen.getChildAt(0)).setText(PHONE);
        screen.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.getChildAt(0)).setText(PhoneAuthProvider.getInstance().codesSentTo(PHONE).get(0));
        screen.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        returnToTheLauncherSignedIn(controller, firebaseUi.intent, signIn);
    }

    @Test
    public void theLoginButtonOpensTheCustomPhoneSignIn() {
        ActivityController<ActivityAutologin> controller = Robolectric.buildActivity(ActivityAutologin.class).setup();
        ActivityAutologin activity = controller.get();
        // The flag is set after launch but before the click, so the choice between FirebaseUI and
        // the custom screen is made on click.
        TestSupport.set(AppSettings.class, "useCustomFirebasePhoneAuth", true);
        activity.findViewById(R.id.loginButtonStartup).performClick();
        ShadowActivity.IntentForResult phone = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, phone.requestCode);
        controller.pause().stop();
        ActivityPhoneAuthentication signIn = ActivityPhoneAuthenticationTest.signIn(phone.intent);
        returnToTheLauncherSignedIn(controller, phone.intent, signIn);
    }

    @Test
    public void aDeepLinkStoresTheEmail() {
        // The email goes Base64 encoded without line breaks after un= in the link's path; the
        // launcher decodes and stores it and marks the login active.
        String email = Base64.encodeToString("ana@localhost".getBytes(), Base64.NO_WRAP);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/un=" + email)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ana@localhost", settings.getEmail());
        assertTrue(settings.getLoginActive());
    }

    @Test
    public void onceLocationIsGrantedTheTrackerGetsAFixAndStops() throws Exception {
        ActivityAutologin activity = launch(new Intent());
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, permissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The grant is reported as the system would after the user accepts, and a second of looper
        // time lets the tracker start.
        activity.onRequestPermissionsResult(1340, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(true, trackerField(activity, "canGetLocation"));

        // Play services delivers a fix to the tracker's callback.
        Location fix = new Location("fused");
        fix.setLatitude(43.85);
        fix.setLongitude(18.41);
        ((LocationCallback) trackerField(activity, "mLocationCallback"))
                .onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // The location reaches SendMessageTask.locationLat and the tracker stops, clearing
        // canGetLocation.
        assertEquals(43.85, SendMessageTask.locationLat, 0);
        assertEquals(false, trackerField(activity, "canGetLocation"));

        // A later launch, the permission already granted, starts the tracker without asking again.
        ActivityAutologin again = launch(new Intent());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // No permission request at all is recorded for the second launch.
        assertEquals(null, shadowOf(again).getLastRequestedPermission());
        assertEquals(true, trackerField(again, "canGetLocation"));
    }

    /**
     * Reads a private FusedLocationTracker field of the activity's tracker by reflection.
     */
    private static Object trackerField(ActivityAutologin activity, String name) throws Exception {
        Field field = FusedLocationTracker.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity.tracker);
    }
}
