/*
 * Robolectric tests open SearchActivity with the extras MainActivity sends, type into its
 * SearchView, wait on the RecyclerView's adapter count and tap a row, then check the result intent
 * it hands back. Each test runs against the TaxiServer that TestSupport.freshApp returns in setUp,
 * and tearDown stops it. Flags in AppSettings, switched through TestSupport.set, pick which search
 * path a test covers. The HostGeocoder shadow is active only in the test that names it in @Config;
 * it answers each lookup with one fixed point and records the name it was asked for, so that test
 * can tie the tapped text to the returned coordinates.
 */
package com.solteno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netinformatika.netcab.R;
import com.solteno.MainActivity;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * TaxiServer.stop removes the instance from its per-port registry, so a later TaxiServer.start
     * on the same port builds a new server with empty users, orders and cards.
     */
    private TaxiServer server;

    /** The host's geocoder: finds the street it is asked for at one place. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static because Robolectric creates the shadow instance itself; the test reads the last
         * asked name through the class right after its tap.
         */
        static String asked;

        /**
         * Replaces Geocoder.getFromLocationName(String, int) while the shadow is active; max is
         * ignored and exactly one address comes back.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            asked = name;
            Address address = new Address(Locale.getDefault());
            // This fixed point, 44.81 and 20.41, is what the Places test expects in searchLat and
            // searchLon.
            address.setLatitude(44.81);
            address.setLongitude(20.41);
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        server = TestSupport.freshApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen with the extras MainActivity sends. */
    private static ActivityController<SearchActivity> open(boolean destination, double lat, double lon) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("maintosearch", true)
                .putExtra("is_destination_address", destination)
                .putExtra("myLocationInsertLat", lat)
                .putExtra("myLocationInsertLon", lon);
        // setup() runs create, start, postCreate, resume and visible, so findViewById works on the
        // activity as soon as open returns.
        return Robolectric.buildActivity(SearchActivity.class, intent).setup();
    }

    /**
     * With submit false, setQuery only replaces the text: a text-change listener fires, but a
     * submit listener does not.
     */
    private static void type(Activity activity, String text) {
        ((SearchView) activity.findViewById(R.id.searchview)).setQuery(text, false);
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.listView1);
    }

    private static int rows(Activity activity) {
        RecyclerView.Adapter<?> adapter = list(activity).getAdapter();
        // Gives -1 while no adapter is attached, so an await on 0 rows is not met before an
        // adapter exists.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /** Taps a row and gives back its text. */
    private static String tap(Activity activity, int row) {
        // getChildAt counts only views that are laid out, so the wait is for that row to be on
        // screen and not just in the adapter.
        TestSupport.await(() -> list(activity).getChildCount() > row);
        TextView view = (TextView) list(activity).getChildAt(row);
        // View.performClick returns true only when a click listener is set, so rows without one
        // fail here.
        assertTrue(view.performClick());
        return view.getText().toString();
    }

    @Test
    public void serviceSearchSendsTheLatestTextOfFiveOrMoreAndReturnsTheTappedStreet() throws Exception {
        SearchActivity activity = open(false, 0, 0).get();
        // The adapter must exist and report 0 rows before typing; otherwise a late answer to the
        // opening search could be mistaken for a later one.
        TestSupport.await(() -> rows(activity) == 0); // the empty search on opening

        type(activity, "Knez");
        // Advances the paused main looper by 300 ms, lets 300 ms of real time pass, then advances
        // again, so a delay kept on either clock has run out before the count is checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0, rows(activity)); // four characters: nothing sent

        // Typed and then replaced at once by the next call, with no looper time between them.
        type(activity, "Knez Mih"); // replaced within 300 ms: not sent
        type(activity, "Bulevar");
        TestSupport.await(() -> rows(activity) == 5);

        // Index 1 is the second row shown.
        String street = tap(activity, 1);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(MainActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("Bulevar Mihajla Pupina 10, Novi Beograd", street);
        assertEquals(street, result.getStringExtra("searchterm"));
        // A tolerance of 1e-9 means the coordinates must come back exactly as the service row
        // carried them.
        assertEquals(44.8176, result.getDoubleExtra("searchLat", 0), 1e-9);
        assertEquals(20.4195, result.getDoubleExtra("searchLon", 0), 1e-9);
        assertTrue(result.getBooleanExtra("showSearchedAddress", false));
        assertTrue(result.getBooleanExtra("dontRefreshAfterScroll", false));
        assertTrue(result.getBooleanExtra("loginactive", false));
        // The activity is expected to finish itself once it has set the result.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutConnectionTheConnectivityDialogShows() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, ConnectivityManager.getActiveNetworkInfo returns null,
        // which the app is expected to treat as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SearchActivity activity = open(false, 0, 0).get();

        type(activity, "Bulevar");
        // Only the looper is advanced; the dialog is expected without any wait on the server.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        // getLatestDialog is null if no dialog was shown, so the next line then fails with a
        // NullPointerException instead of an assertion.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_connectivity_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    @Config(shadows = HostGeocoder.class)
    public void emptyServiceReplyAsksGooglePlacesAndTheTapIsGeocoded() {
        // The flag is set before open, so the activity sees it when it is created.
        TestSupport.set(AppSettings.class, "useGoogleSearch", true);
        SearchActivity activity = open(true, 0, 0).get();
        TestSupport.await(() -> rows(activity) == 0); // the empty search on opening, passed on to Places

        // The service stub matches the whole text as one substring, which "novi bul" is not, while
        // the Places stub needs each word to start a word of the street: "Bulevar Mihajla Pupina
        // 10, Novi Beograd" has "novi" and "bulevar", so it matches.
        type(activity, "novi bul"); // the service finds no such text; Places matches the words
        TestSupport.await(() -> rows(activity) == 3);

        String street = tap(activity, 0);
        Intent result = shadowOf(activity).getResultIntent();
        // Unlike the service path, this result intent names SearchActivity as its component.
        assertEquals(SearchActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(street.contains("Novi Beograd"));
        // The tapped text must be exactly the name the shadow geocoder was asked for, and the
        // coordinates must be its fixed point.
        assertEquals(street, HostGeocoder.asked);
        assertEquals(street, result.getStringExtra("searchterm"));
        assertEquals(44.81, result.getDoubleExtra("searchLat", 0), 1e-9);
        assertEquals(20.41, result.getDoubleExtra("searchLon", 0), 1e-9);
        assertTrue(result.getBooleanExtra("showSearchedAddress", false));
    }

    @Test
    public void hereSearchFindsStreetsNearTheLocationFromThreeCharacters() {
        TestSupport.set(AppSettings.class, "hereApiEnabled", true);
        // The passed location, 44.8125 and 20.4105, is also what the result below must carry.
        SearchActivity activity = open(true, 44.8125, 20.4105).get();

        type(activity, "bul");
        TestSupport.await(() -> rows(activity) == 5);

        String street = tap(activity, 0);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Bulevar Zorana Djindjica 64, Novi Beograd", street);
        assertEquals(street, result.getStringExtra("searchterm"));
        // The expected coordinates are the opening location, not those of the tapped street.
        assertEquals(44.8125, result.getDoubleExtra("searchLat", 0), 1e-9);
        assertEquals(20.4105, result.getDoubleExtra("searchLon", 0), 1e-9);
        assertTrue(result.getBooleanExtra("dontRefreshAfterScroll", false));
    }

    @Test
    public void searchIntentPutsItsQueryIntoTheField() {
        ActivityController<SearchActivity> controller = open(false, 0, 0);

        // newIntent delivers an ACTION_SEARCH intent to the running activity through onNewIntent.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Bulevar"));

        SearchView field = controller.get().findViewById(R.id.searchview);
        assertEquals("Bulevar", field.getQuery().toString());
        // The query from the intent alone must lead to five rows; nothing is typed here.
        TestSupport.await(() -> rows(controller.get()) == 5);
    }
}
