package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.netinformatika.netcab.R;
import com.solteno.activity.SearchActivity;
import com.solteno.model.Model;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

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
}
