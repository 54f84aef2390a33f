package com.solteno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.netinformatika.netcab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityAutologinTest {

    @Test
    public void newUserSeesTheLoginButton() {
        ActivityAutologin activity = Robolectric.buildActivity(ActivityAutologin.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButtonStartup).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.autoLoginProgress).getVisibility());
    }

    @Test
    public void withoutNetworkTheConnectivityDialogShows() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        Robolectric.buildActivity(ActivityAutologin.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
