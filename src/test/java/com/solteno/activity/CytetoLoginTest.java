/*
 * Robolectric tests, in a Serbian locale, of logging in through the cyteto server together with
 * the taxi server. The startup login button opens ActivityCytetoAuthentication with request code
 * 21 while cyteto is reachable, and otherwise falls back to the AuthUI sign-in intent. A picked
 * number is authenticated, opens MainActivity and stores the taxi user's ids in Settings, while
 * refused or invalid numbers leave no login behind. setUp starts both servers, with cyteto on port
 * 8444, and tearDown stops both. The tests are built from launch, clickLogin, openCytetoScreen and
 * deliverCellularNetwork.
 */
package com.solteno.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.netinformatika.netcab.R;
import com.solteno.MainActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;

import stubserver.CytetoServer;
import stubserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sr-rRS")
public class CytetoLoginTest {
    private TaxiServer taxi;
    private CytetoServer cyteto;

    @Before
    public void setUp() {
        taxi = TestSupport.freshApp();
        cyteto = CytetoServer.start(8444);
    }

    @After
    public void tearDown() {
        taxi.stop();
        cyteto.stop();
    }

    /** A launch with CyteTo on: onCreate reads the settings, so the flag is set after it. */
    private static ActivityAutologin launch() {
        // Builds in steps instead of calling setup() so the flag can be set between onCreate and
        // onStart.
        ActivityController<ActivityAutologin> launch = Robolectric.buildActivity(ActivityAutologin.class).create();
        TestSupport.set(AppSettings.class, "cytetoAuthenticationEnabled", true);
        return launch.start().postCreate(null).resume().visible().get();
    }

    private static IntentForResult clickLogin(ActivityAutologin activity) {
        // Re-applies the flag before each click so the button's choice is made with it on.
        TestSupport.set(AppSettings.class, "cytetoAuthenticationEnabled", true);
        ShadowActivity shadow = shadowOf(activity);
        // Empties the queue of activities already started for a result, so the one returned
        // afterwards comes from this click.
        while (shadow.getNextStartedActivityForResult() != null) {
            // drops the location permission request
        }
        activity.findViewById(R.id.loginButtonStartup).performClick();
        // The choice is made asynchronously, so this waits until something is started; peek leaves
        // it in the queue for the following get.
        TestSupport.await(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult();
    }

    @Test
    public void loginButtonOpensCytetoWhenCoveredElseFirebaseSignIn() {
        ActivityAutologin activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButtonStartup).getVisibility());
        IntentForResult started = clickLogin(activity);
        assertEquals(ActivityCytetoAuthentication.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(21, started.requestCode);
        // Cancelling leaves the login button visible, so it can be clicked again below.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButtonStartup).getVisibility());

        // With cyteto reporting itself unavailable, and then with its server stopped altogether,
        // the click falls back to the AuthUI sign-in action.
        cyteto.setAvailable(false);
        Intent signIn = clickLogin(activity).intent;
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        cyteto.stop();
        assertEquals(AuthUI.ACTION_SIGN_IN, clickLogin(activity).intent.getAction());
    }

    private static ActivityCytetoAuthentication openCytetoScreen() {
        ActivityCytetoAuthentication activity = Robolectric.buildActivity(ActivityCytetoAuthentication.class).setup().get();
        Spinner prefix = activity.findViewById(R.id.spinnerMobilePrefix);
        // Waits for the spinner to load; each item is a String[] whose index 1 holds the dialling
        // prefix.
        TestSupport.await(() -> ((String[]) prefix.getSelectedItem())[1].equals("+381"));
        // Drains started activities so later checks of getNextStartedActivity only see what the
        // test triggers.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops the hint picker
        }
        return activity;
    }

    /** Delivers the mobile network the service asked for, as the host does. */
    private static void deliverCellularNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Waits until the screen has registered a network callback, then calls onAvailable on each
        // one from a copy of the list, so a callback that unregisters itself during the call
        // cannot disturb the loop.
        TestSupport.await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    @Test
    public void pickedNumberIsAuthenticatedAndOpensMainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // Only one default FirebaseApp may exist per process, so it is created only when none has
        // been initialised yet.
        if (FirebaseApp.getApps(app).isEmpty()) { // the push token step needs the default app
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:0:android:0")
                    .setApiKey("A00000000000000000000000000000000000000").setProjectId("local").build());
        }
        ActivityCytetoAuthentication activity = openCytetoScreen();
        Credential picked = new Credential.Builder("+381641234567").build();
        // Delivers the hint-picker result under request code 1; the field then shows the national
        // part, "+381641234567" becoming "641234567".
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, picked));
        assertEquals("641234567", ((EditText) activity.findViewById(R.id.editTextPhoneNumber)).getText().toString());

        deliverCellularNetwork();
        TestSupport.await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The taxi user is looked up by the full international number; Settings must hold its
        // authenticationId and id.
        TaxiServer.User user = taxi.userByPhone("+381641234567");
        assertEquals(user.authenticationId, Settings.getInstance(app).getAuthenticatedUserId());
        assertEquals(user.id, Settings.getInstance(app).getIdAppUser());
        // With the login stored, a fresh launch goes straight on to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedNumberShowsSnackbarAndInvalidNumberIsFlagged() {
        ActivityCytetoAuthentication activity = openCytetoScreen();
        EditText number = activity.findViewById(R.id.editTextPhoneNumber);
        View button = activity.findViewById(R.id.verifyPhoneNumberCyteto);
        number.setText("641230000");
        button.performClick();
        deliverCellularNetwork();
        // The button is re-enabled when the request ends, so waiting on it replaces a fixed delay.
        TestSupport.await(button::isEnabled);
        assertEquals("Authentication failed. Check your phone number",
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        // CyteTo accepts the number but the taxi server does not sign it in: no login is left stored.
        taxi.stop();
        number.setText("641234567");
        button.performClick();
        deliverCellularNetwork();
        TestSupport.await(button::isEnabled);
        Settings settings = Settings.getInstance(activity);
        assertEquals(false, settings.getLoginActive());
        assertEquals("", settings.getAuthenticatedUserId());

        number.setText("12");
        button.performClick();
        // The error is asserted right after the click with no network delivered, so a too-short
        // number is rejected before any request is made.
        assertEquals("Invalid phone number", number.getError().toString());
    }
}
