/*
 * Checks how SendMessageTask picks a server in ekstra mode, using three local TaxiServer
 * instances: the app's own host and two more on ports 8445 and 8446. setUp clears the static
 * routing state and stores Ana's credentials, then builds MainActivity, whose onResponse receives
 * every reply sent through send(). The routing test depends on its order of steps: the first
 * exchange loads the alternate hosts, later ones move between them by location, and an active
 * order keeps the current one. The other tests cover the order's idAlternateHost field, login with
 * encrypted credentials and restoring the session state at launch.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solteno.activity.ActivityAutologin;
import com.solteno.model.Model;
import com.solteno.model.RijndaelHelper;
import com.solteno.requests.AddTarget;
import com.solteno.requests.GetNearestAddress;
import com.solteno.requests.Login;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class EkstraModeTest {
    private TaxiServer server;
    private TaxiServer centre;
    private TaxiServer newBelgrade;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        server = TestSupport.freshApp();
        server.addUser("ana@mail.test", "secret", "Ana", "Ilic", "+381641111111");
        centre = TaxiServer.start(8445);
        newBelgrade = TaxiServer.start(8446);
        // These static fields outlive a single test, so each is reset to start with no alternate
        // hosts loaded and no connection chosen.
        TestSupport.set(AppSettings.class, "enableEkstraMode", true);
        TestSupport.set(SendMessageTask.class, "alternateHosts", null);
        TestSupport.set(SendMessageTask.class, "oldURL", "");
        SendMessageTask.currentConnection = "";
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.setEmail("ana@mail.test");
        settings.setPassword("secret");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        TestSupport.set(AppSettings.class, "enableEkstraMode", false);
        TestSupport.set(AppSettings.class, "enableRijndaelEncryption", false);
        server.stop();
        centre.stop();
        newBelgrade.stop();
    }

    /**
     * The location statics are set before execute, since the assertions below show the chosen
     * connection following them. The reply goes first to MainActivity.onResponse, as in the app,
     * then into the AtomicReference, and await runs the main looper until it is set, failing after
     * ten seconds.
     */
    private TaxiMessageResponse send(TaxiMessage message, double lat, double lon) {
        SendMessageTask.locationLat = lat;
        SendMessageTask.locationLon = lon;
        AtomicReference<TaxiMessageResponse> reply = new AtomicReference<>();
        MainActivity activity = controller.get();
        new SendMessageTask((request, response) -> {
            activity.onResponse(request, response);
            reply.set(response);
        }, activity, RuntimeEnvironment.getApplication()).execute(message);
        TestSupport.await(() -> reply.get() != null);
        return reply.get();
    }

    /**
     * The request's own coordinates stay fixed; only the location passed to send() changes between
     * calls.
     */
    private static GetNearestAddress nearest() {
        GetNearestAddress request = new GetNearestAddress();
        request.setLat(44.8);
        request.setLon(20.4);
        return request;
    }

    @Test
    public void requestsFollowTheLocationAndStayPinnedDuringAnOrder() {
        send(nearest(), 45.2671, 19.8335);
        // At 45.2671, 19.8335 the default host is kept, and this first exchange leaves two entries
        // in Model.alternateHosts.
        assertEquals(AppSettings.getHost(), SendMessageTask.currentConnection);
        assertEquals(2, Model.alternateHosts.size());

        send(nearest(), 44.8176, 20.4569);
        assertEquals("localhost:8445", SendMessageTask.currentConnection);
        // The login below goes to the 8445 server, so the test first waits until that server holds
        // Ana's account.
        TestSupport.await(() -> centre.user("ana@mail.test") != null);

        assertEquals(0, ((LoginResponse) send(new Login().setEmail("ana@mail.test").setPassword("secret")
                .setImei("i").setDeviceType("android"), 44.8176, 20.4569)).getLoginStatus());

        send(nearest(), 44.8100, 20.4100);
        assertEquals("localhost:8446", SendMessageTask.currentConnection);

        // With an order active the connection stays on 8446, although the location is back at the
        // point that chose 8445.
        Model.currentState = Model.SessionState.OrderActive;
        send(nearest(), 44.8176, 20.4569);
        assertEquals("localhost:8446", SendMessageTask.currentConnection);
    }

    @Test
    public void ekstraCredentialsAreAddedOnlyInEkstraMode() throws Exception {
        // The current connection and the single enabled host with id 2 share one URL, so the order
        // is tagged with that id.
        SendMessageTask.currentConnection = "localhost:8446";
        Model.alternateHosts = new java.util.ArrayList<>(java.util.Collections.singletonList(
                new com.solteno.util.AlternateHost(new JSONObject("{\"IdAlternateHost\":2,\"IsEnabled\":true,"
                        + "\"ConnectionUrl\":\"localhost:8446\",\"Latitude\":44.81,\"Longitude\":20.41,\"Radius\":1800}"))));
        AddTarget order = new AddTarget(RuntimeEnvironment.getApplication()).setBookAtTime(new Date());
        assertEquals(2, new JSONObject(order.toJson()).getInt("idAlternateHost"));

        // The same order, serialized again with ekstra mode off, leaves the key out.
        TestSupport.set(AppSettings.class, "enableEkstraMode", false);
        assertFalse(new JSONObject(order.toJson()).has("idAlternateHost"));
    }

    @Test
    public void encryptedCredentialsStillLogIn() {
        TestSupport.set(AppSettings.class, "enableRijndaelEncryption", true);
        // Encryption must change the password, or the login below would not show that encrypted
        // credentials are accepted.
        assertNotEquals("secret", RijndaelHelper.Encrypt("secret"));

        assertEquals(0, ((LoginResponse) send(new Login().setEmail("ana@mail.test").setPassword("secret")
                .setImei("i").setDeviceType("android"), 45.2671, 19.8335)).getLoginStatus());
    }

    @Test
    public void sessionStateSurvivesARestart() {
        Model.currentState = Model.SessionState.OrderActive;
        // The activity is taken down and the static state cleared; launching ActivityAutologin
        // must bring OrderActive back from what the app stored.
        controller.pause().stop().destroy();
        Model.currentState = null;

        assertNotNull(Robolectric.buildActivity(ActivityAutologin.class).create().get());
        assertEquals(Model.SessionState.OrderActive, Model.currentState);
    }
}
