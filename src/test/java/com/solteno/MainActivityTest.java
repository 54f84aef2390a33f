/*
 * Drives MainActivity under Robolectric against a local TaxiServer, with Ana's stored credentials,
 * an active login and fine location already granted. Location updates are pushed straight into the
 * FusedLocationTracker callback by reflection, and server replies are waited for with
 * TestSupport.await, which runs the main looper until a view, Settings or the server's order list
 * shows the expected result. The tests follow a location to the pickup address and map camera, a
 * searched address that later locations do not replace, ordering with status and cancel, order
 * history, profile saving through the register dialog, card and cash payment, and a pushed
 * customer message.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.Gson;
import com.here.sdk.mapviewlite.Camera;
import com.here.sdk.mapviewlite.MapViewLite;
import com.netinformatika.netcab.R;
import com.solteno.activity.MonriPaymentAddCardActivity;
import com.solteno.activity.SearchActivity;
import com.solteno.model.Model;
import com.solteno.model.MonriPaymentCardModel;
import com.solteno.payment.PaymentClass;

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
import java.util.Arrays;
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
        settings.setLoginActive(true);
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
        // Throws NoSuchFieldException if owner has no field named tracker; the callback is read
        // from FusedLocationTracker's private mLocationCallback, so the tracker must be of that
        // class.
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

        // The address is the server's answer to the location, so it arrives through the looper;
        // the same location also updates SendMessageTask.locationLat and the location stored in
        // Settings.
        TestSupport.await(() -> text(R.id.pickup_address).getText().toString().startsWith("Knez Mihailova 1"));
        assertEquals(44.8176, SendMessageTask.locationLat, 1e-9);
        assertTrue(Settings.getInstance(activity).getLocation().startsWith("Knez Mihailova 1"));
    }

    /**
     * Reads a private field of the map view's Camera; the cast unboxes, so the field must hold a
     * double.
     */
    private double cameraTarget(String field) throws Exception {
        Field target = Camera.class.getDeclaredField(field);
        target.setAccessible(true);
        return (double) target.get(((MapViewLite) activity.findViewById(R.id.map_view)).getCamera());
    }

    @Test
    public void theMapShowsThePickupAndASearchedPickupStays() throws Exception {
        deliverFix(activity, 44.8176, 20.4569);
        TestSupport.await(() -> text(R.id.pickup_address).getText().toString().startsWith("Knez Mihailova 1"));
        assertEquals(44.8176, cameraTarget("targetLatitude"), 1e-9);
        assertEquals(20.4569, cameraTarget("targetLongitude"), 1e-9);

        // Clicking the pickup address starts a search; its result comes back flagged as a searched
        // address, and the camera moves to the searched point.
        text(R.id.pickup_address).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("searchterm", "Francuska 7, Beograd")
                .putExtra("searchLat", 44.8190).putExtra("searchLon", 20.4640)
                .putExtra("showSearchedAddress", true).putExtra("dontRefreshAfterScroll", true));
        assertEquals(44.8190, cameraTarget("targetLatitude"), 1e-9);

        // A later location elsewhere must not replace the searched address.
        deliverFix(activity, 44.8049, 20.4621);
        // The wait has no condition but time: one second of running the main looper, so any reply
        // to the new location has had the chance to change the pickup text before it is checked.
        long until = System.currentTimeMillis() + 1000;
        TestSupport.await(() -> System.currentTimeMillis() > until);
        assertEquals("Francuska 7, Beograd", text(R.id.pickup_address).getText().toString());
        // The order sends the searched address too, not one from the last location.
        activity.findViewById(R.id.order_button).performClick();
        TestSupport.await(() -> server.orders().size() == 1);
        assertEquals("Francuska 7, Beograd", server.orders().get(0).address);
    }

    @Test
    public void withoutAnAnswerThePickupShowsNoAddress() throws Exception {
        // With the server stopped the location gets no address reply, and the pickup falls back to
        // the no_address_found text.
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

        // The result copies the search intent, so its extras, is_destination_address among them,
        // come back with the chosen address and coordinates.
        Intent result = new Intent(search).putExtra("searchterm", "Kneza Milosa 10, Beograd")
                .putExtra("searchLat", 44.8050).putExtra("searchLon", 20.4620);
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, result);
        // onLocationFound sets the pickup directly, so no location update or server answer is
        // needed.
        activity.onLocationFound("Knez Mihailova 1, Beograd", 44.8176, 20.4569);
        assertEquals("Kneza Milosa 10, Beograd", text(R.id.destination_address).getText().toString());

        activity.findViewById(R.id.order_button).performClick();
        // The same click puts the model in OrderActive and sends the destination with the order;
        // the status text shown is TaxiServer.WAITING.
        TestSupport.await(() -> text(R.id.order_status).getText().toString().equals(TaxiServer.WAITING));
        assertEquals(Model.SessionState.OrderActive, Model.currentState);
        assertEquals("Kneza Milosa 10, Beograd", server.orders().get(0).destinationAddress);

        // Cancel returns the model to WithoutOrder and marks the server's order as canceled.
        activity.findViewById(R.id.cancel_button).performClick();
        TestSupport.await(() -> Model.currentState == Model.SessionState.WithoutOrder);
        assertTrue(server.orders().get(0).canceled);
    }

    @Test
    public void orderHistoryListsEveryOrder() {
        activity.onLocationFound("Knez Mihailova 1, Beograd", 44.8176, 20.4569);
        // Each click waits for its order to reach the server before the next, so the count rises
        // one order at a time.
        activity.findViewById(R.id.order_button).performClick();
        TestSupport.await(() -> server.orders().size() == 1);
        activity.findViewById(R.id.order_button).performClick();
        TestSupport.await(() -> server.orders().size() == 2);

        // The history menu item opens an AlertDialog with one list row per order; the first row
        // names the pickup.
        shadowOf(activity).clickMenuItem(Globals.REQUEST_ORDER_HISTORY);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertTrue(dialog.getListView().getAdapter().getItem(0).toString().contains("Knez Mihailova 1"));
    }

    /**
     * Collects every EditText under view depth first, in child order, so indexes follow the
     * dialog's layout order.
     */
    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * Opens the register dialog, sets the first field to the name and the fourth to the email, and
     * saves; the indexes rest on the dialog's layout. It returns the first non-empty order_status
     * text, so a caller saving twice must clear that view in between, as the profile test does.
     */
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
        // The stored password differs from the server's, so saving is refused and the stored email
        // is kept.
        settings.setPassword("wrong");
        assertEquals(activity.getString(R.string.profile_not_saved), saveProfile("ana.m@mail.test"));
        assertEquals("ana@mail.test", settings.getEmail());

        settings.setPassword("secret");
        text(R.id.order_status).setText("");
        // With the right password the new email and name are stored locally, and the server's
        // account is found under the new email.
        assertEquals(activity.getString(R.string.profile_saved), saveProfile("ana.m@mail.test"));
        assertEquals("ana.m@mail.test", settings.getEmail());
        assertEquals("Ana Marija", settings.getName());
        assertEquals("Ana Marija", server.user("ana.m@mail.test").name);
    }

    @Test
    public void aCardOrderCarriesTheDefaultSavedCardAndACashOrderNone() {
        activity.onLocationFound("Knez Mihailova 1, Beograd", 44.8176, 20.4569);
        // Selecting by ordinal assumes the spinner lists payment types in PaymentType order; the
        // choice is saved as the default payment type, which the test waits for.
        Spinner payment = activity.findViewById(R.id.payment_type);
        payment.setSelection(PaymentClass.PaymentType.Card.ordinal());
        TestSupport.await(() -> Settings.getInstance(activity).getDefaultPaymentType() == PaymentClass.PaymentType.Card);

        // With Card chosen and no saved card, the order button opens the card entry screen for a
        // result and sends no order.
        activity.findViewById(R.id.order_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MonriPaymentAddCardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, server.orders().size());

        // Two cards are saved as a Gson list under the key the app reads; only the second is the
        // default and has a token.
        MonriPaymentCardModel other = new MonriPaymentCardModel("5555555555554444", 12, 2030, "321");
        MonriPaymentCardModel card = new MonriPaymentCardModel("4111111111111111", 12, 2030, "123");
        card.setCardToken("pan-token-1");
        card.setDefaultPaymentCard(true);
        activity.getSharedPreferences("MonriPaymentCards", 0).edit()
                .putString("MonriPaymentCardsList", new Gson().toJson(Arrays.asList(other, card))).commit();
        activity.findViewById(R.id.order_button).performClick();
        TestSupport.await(() -> server.orders().size() == 1);
        TaxiServer.Order order = server.orders().get(0);
        // The order carries the default card, not the first: type Visa, a mask of the first six
        // and last four digits of 4111111111111111, and its token in payment_card_monri_data.
        assertEquals("CARD", order.paymentType);
        assertEquals("Visa", order.paymentCardType);
        assertEquals("411111******1111", order.paymentCardMask);
        assertEquals("pan-token-1", order.request.getAsJsonObject("payment_card_monri_data").get("cardToken").getAsString());

        // Switching to Cash sends an order with an empty card mask and no card data.
        payment.setSelection(PaymentClass.PaymentType.Cash.ordinal());
        TestSupport.await(() -> Settings.getInstance(activity).getDefaultPaymentType() == PaymentClass.PaymentType.Cash);
        activity.findViewById(R.id.order_button).performClick();
        TestSupport.await(() -> server.orders().size() == 2);
        assertEquals("CASH", server.orders().get(1).paymentType);
        assertEquals("", server.orders().get(1).paymentCardMask);
        assertFalse(server.orders().get(1).request.has("payment_card_monri_data"));
    }

    @Test
    public void aPhoneUserSavesTheProfile() {
        Settings settings = Settings.getInstance(activity);
        // A phone-only account: cleared email and password on both sides, matched by its
        // authentication id and mobile number.
        server.addUser("", "", "Mika", "Mikic", "+381642222222").authenticationId = "phone-user-2";
        settings.setEmail("");
        settings.setPassword("");
        settings.setMobile("+381642222222");
        settings.setAuthenticatedUserId("phone-user-2");

        // saveProfile always enters the name Ana Marija, so that is what the server stores under
        // the new email.
        assertEquals(activity.getString(R.string.profile_saved), saveProfile("mika@mail.test"));
        assertEquals("Ana Marija", server.user("mika@mail.test").name);
    }

    @Test
    public void aMessageToTheCustomerShowsOnTheMainScreen() {
        // push idles the main looper, so the message dialog is already showing.
        TestSupport.push("MESSAGE_TO_CUSTOMER", "Dispatch", "The driver is two minutes away");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The driver is two minutes away",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void paymentCardEntryOpensTheCardScreen() {
        // The card entry menu item starts the Monri card screen for a result.
        shadowOf(activity).clickMenuItem(Globals.REQUEST_ADD_MONRI_PAYMENT_CARD);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MonriPaymentAddCardActivity.class.getName(), started.getComponent().getClassName());
    }
}
