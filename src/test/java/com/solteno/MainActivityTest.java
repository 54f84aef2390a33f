package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.netinformatika.netcab.R;
import com.solteno.activity.MonriPaymentAddCardActivity;
import com.solteno.activity.SearchActivity;
import com.solteno.model.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TaxiServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = TestSupport.freshApp();
        server.addUser("ana@mail.test", "secret", "Ana", "Ilic", "+381641111111");
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.setEmail("ana@mail.test");
        settings.setPassword("secret");
        settings.setLoginAtive(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    /** Delivers a location fix to the tracker's callback, as the fused location provider does. */
    static void deliverFix(Object owner, double lat, double lon) throws Exception {
        Field trackerField = owner.getClass().getDeclaredField("tracker");
        trackerField.setAccessible(true);
        Object tracker = trackerField.get(owner);
        Field callbackField = FusedLocationTracker.class.getDeclaredField("mLocationCallback");
        callbackField.setAccessible(true);
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lon);
        ((LocationCallback) callbackField.get(tracker)).onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    @Test
    public void aFixBecomesThePickupAddress() throws Exception {
        deliverFix(activity, 44.8176, 20.4569);

        TestSupport.await(() -> text(R.id.pickup_address).getText().toString().startsWith("Knez Mihailova 1"));
        assertEquals(44.8176, SendMessageTask.locationLat, 1e-9);
        assertTrue(Settings.getInstance(activity).getLocation().startsWith("Knez Mihailova 1"));
    }

    @Test
    public void withoutAnAnswerThePickupShowsNoAddress() throws Exception {
        server.stop();
        deliverFix(activity, 44.8176, 20.4569);

        TestSupport.await(() -> text(R.id.pickup_address).getText().toString().equals(activity.getString(R.string.no_address_found)));
    }

    @Test
    public void searchOrderStatusAndCancel() {
        text(R.id.destination_address).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("is_destination_address", false));

        Intent result = new Intent(search).putExtra("searchterm", "Kneza Milosa 10, Beograd")
                .putExtra("searchLat", 44.8050).putExtra("searchLon", 20.4620);
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, result);
        activity.onLocationFound("Knez Mihailova 1, Beograd", 44.8176, 20.4569);
        assertEquals("Kneza Milosa 10, Beograd", text(R.id.destination_address).getText().toString());

        activity.findViewById(R.id.order_button).performClick();
        TestSupport.await(() -> text(R.id.order_status).getText().toString().equals(TaxiServer.WAITING));
        assertEquals(Model.SessionState.OrderActive, Model.currentState);
        assertEquals("Kneza Milosa 10, Beograd", server.orders().get(0).destinationAddress);

        activity.findViewById(R.id.cancel_button).performClick();
        TestSupport.await(() -> Model.currentState == Model.SessionState.WithoutOrder);
        assertTrue(server.orders().get(0).canceled);
    }

    @Test
    public void orderHistoryListsEveryOrder() {
        activity.onLocationFound("Knez Mihailova 1, Beograd", 44.8176, 20.4569);
        activity.findViewById(R.id.order_button).performClick();
        TestSupport.await(() -> server.orders().size() == 1);
        activity.findViewById(R.id.order_button).performClick();
        TestSupport.await(() -> server.orders().size() == 2);

        shadowOf(activity).clickMenuItem(Globals.REQUEST_ORDER_HISTORY);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertTrue(dialog.getListView().getAdapter().getItem(0).toString().contains("Knez Mihailova 1"));
    }

    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private String saveProfile(String newEmail) {
        shadowOf(activity).clickMenuItem(Globals.REQUEST_REGISTER);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        editTexts(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText("Ana Marija");
        fields.get(3).setText(newEmail);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> text(R.id.order_status).getText().length() > 0);
        return text(R.id.order_status).getText().toString();
    }

    @Test
    public void profileIsSavedOnlyWithTheRightOldPassword() {
        Settings settings = Settings.getInstance(activity);
        settings.setPassword("wrong");
        assertEquals(activity.getString(R.string.profile_not_saved), saveProfile("ana.m@mail.test"));
        assertEquals("ana@mail.test", settings.getEmail());

        settings.setPassword("secret");
        text(R.id.order_status).setText("");
        assertEquals(activity.getString(R.string.profile_saved), saveProfile("ana.m@mail.test"));
        assertEquals("ana.m@mail.test", settings.getEmail());
        assertEquals("Ana Marija", settings.getName());
        assertEquals("Ana Marija", server.user("ana.m@mail.test").name);
    }

    @Test
    public void paymentCardEntryOpensTheCardScreen() {
        shadowOf(activity).clickMenuItem(Globals.REQUEST_ADD_MONRI_PAYMENT_CARD);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MonriPaymentAddCardActivity.class.getName(), started.getComponent().getClassName());
    }
}
