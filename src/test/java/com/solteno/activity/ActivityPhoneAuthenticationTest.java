/*
 * Robolectric tests of the phone sign-in screen. An invalid number is flagged and sends no code,
 * and a valid one gets a code. A resend after the countdown sends a second code, and only that
 * latest code signs in and finishes the screen with RESULT_OK. The static helpers enterNumber and
 * signIn are package-visible so other tests can drive the same screen, and tearDown calls signOut
 * so no signed-in user carries over between tests.
 */
package com.solteno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.hbb20.CountryCodePicker;
import com.netinformatika.netcab.R;
import com.solteno.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ActivityPhoneAuthenticationTest {

    /**
     * The full number the screen should build from the US country code plus the national digits
     * "2015550123"; sent codes are looked up under it.
     */
    static final String PHONE = "+12015550123";

    @After
    public void tearDown() {
        signOut();
    }

    /** Clears the sign-in service stand-in, as a new process would. */
    static void signOut() {
        TestSupport.set(FirebaseAuth.class, "instance", null);
        TestSupport.set(PhoneAuthProvider.class, "instance", null);
    }

    /** Types a US number on the phone screen and taps Verify. */
    static ActivityPhoneAuthentication enterNumber(ActivityPhoneAuthentication activity, String number) {
        ((CountryCodePicker) activity.findViewById(R.id.ccp)).setCountryForNameCode("US");
        ((EditText) activity.findViewById(R.id.authPhoneNumber)).setText(number);
        // The click's work is queued on the main looper; idling runs it so callers see the error
        // or the sent code on return.
        activity.findViewById(R.id.authenticatePhoneNumberButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Signs in on the phone screen with the code that was sent; the screen finishes. */
    static ActivityPhoneAuthentication signIn(Intent intent) {
        ActivityPhoneAuthentication activity = enterNumber(
                Robolectric.buildActivity(ActivityPhoneAuthentication.class, intent).setup().get(), "2015550123");
        ((EditText) activity.findViewById(R.id.authOtpCode)).setText(PhoneAuthProvider.getInstance().codesSentTo(PHONE).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aValidNumberGetsACodeThatSignsIn() {
        ActivityPhoneAuthentication activity = Robolectric.buildActivity(ActivityPhoneAuthentication.class).setup().get();
        // The list is fetched before any click and its size is checked as numbers are entered, so
        // the test relies on it growing as codes are sent.
        List<String> codes = PhoneAuthProvider.getInstance().codesSentTo(PHONE);
        // "12" is too short, so the number field gets the invalid-number error and no code is
        // sent.
        enterNumber(activity, "12");
        assertEquals(activity.getString(R.string.fui_invalid_phone_number),
                ((EditText) activity.findViewById(R.id.authPhoneNumber)).getError().toString());
        assertTrue(codes.isEmpty());

        enterNumber(activity, "2015550123");
        assertEquals(1, codes.size());
        // "Resend" after the 60-second countdown sends a new code; the first one is then wrong.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        activity.findViewById(R.id.resendCodeTimerTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, codes.size());

        EditText code = activity.findViewById(R.id.confirmation_code);
        View progress = activity.findViewById(R.id.otpAuthProgressBar);
        // Entering the older code shows the progress bar while it is checked, hides it afterwards,
        // and leaves no user signed in.
        code.setText(codes.get(0));
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Only the code from the resend signs in, finishing the screen with RESULT_OK and a user
        // whose number is PHONE.
        code.setText(codes.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(PHONE, FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }
}
