/*
 * Unit tests for the request builders AddTarget, GetStatus and CancelOrder: the rounding of
 * coordinates, the method name that getType(true) gives with and without the anonymous flag, and
 * which keys toJson puts in the body. Nothing is sent anywhere, so setUp stops the server from
 * TestSupport.freshApp as soon as it starts. Each test parses toJson with JSONObject and checks
 * the presence or value of each key.
 */
package com.solteno.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.monri.android.model.Card;
import com.solteno.TestSupport;
import com.solteno.model.CancelOrder;
import com.solteno.model.GetStatus;
import com.solteno.model.MonriPaymentCardModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AddTargetTest {

    @Before
    public void setUp() {
        TestSupport.freshApp().stop();
    }

    private AddTarget order() {
        // Each call builds a new AddTarget with the same fixed email, password and imei and a
        // booking time of now.
        return new AddTarget(RuntimeEnvironment.getApplication()).setBookAtTime(new Date())
                .setEmail("ana@mail.test").setPassword("secret").setImei("imei-1");
    }

    @Test
    public void coordinatesAreRoundedToSixDecimals() {
        // Expected rounding to six decimals: 45.1234567 gives 45.123457, -19.0000004 gives -19.0
        // and 44.81764449 gives 44.817644; a delta of 0 asks for exact equality of the doubles.
        AddTarget target = order().setLat(45.1234567).setLon(-19.0000004).setDestinationLat(44.81764449);
        assertEquals(45.123457, target.getLat(), 0);
        assertEquals(-19.0, target.getLon(), 0);
        assertEquals(44.817644, target.getDestinationLat(), 0);
    }

    @Test
    public void anonymousOrdersSendTheImeiAndAccountOrdersTheCredentials() throws Exception {
        AddTarget anonymousOrder = order().setEnableAnonymousOrders(true);
        JSONObject anonymous = new JSONObject(anonymousOrder.toJson());
        assertEquals("InsertTargetAnonymous", anonymousOrder.getType(true));
        assertEquals("imei-1", anonymous.getString("imei"));
        // An anonymous body carries the imei and no email.
        assertFalse(anonymous.has("email"));

        AddTarget accountOrder = order().setEnableAnonymousOrders(false);
        JSONObject account = new JSONObject(accountOrder.toJson());
        assertEquals("InsertTarget", accountOrder.getType(true));
        assertEquals("ana@mail.test", account.getString("email"));
        assertFalse(account.has("imei"));
        // Without company orders set, the account body has no "order" key at all, not just a false
        // one.
        assertFalse(account.has("order"));
    }

    @Test
    public void companyFlagUnitAndCardDataAreSentOnlyWhenSet() throws Exception {
        AddTarget target = order().setEnableCompanyOrders(true).setCompanyOrder(true);
        // An empty unit id is expected to count as unset and leave forceOrderOnUnitId out.
        target.setUnitId("");
        JSONObject json = new JSONObject(target.toJson());
        assertTrue(json.getBoolean("order"));
        assertFalse(json.has("forceOrderOnUnitId"));
        assertFalse(json.has("payment_card_monri_data"));

        target.setUnitId("17");
        target.setPaymentCardMonriData(new MonriPaymentCardModel(new Card("4111111111111111", 12, 2040, "123"),
                "pan-1", "Ana Ilic", "Knez Mihailova 1", "Beograd", "11000", "ana@mail.test"));
        json = new JSONObject(target.toJson());
        assertEquals("17", json.getString("forceOrderOnUnitId"));
        // The PAN token given to the card model is expected under payment_card_monri_data as
        // cardToken.
        assertEquals("pan-1", json.getJSONObject("payment_card_monri_data").getString("cardToken"));
    }

    @Test
    public void statusAndCancelTypeNames() {
        assertEquals("GetStatusExtended", new GetStatus(RuntimeEnvironment.getApplication()).getType(true));
        assertEquals("GetStatusExtendedAnonymous", new GetStatus(RuntimeEnvironment.getApplication()).setEnableAnonymousOrders(true).getType(true));
        assertEquals("CancelOrder", new CancelOrder(RuntimeEnvironment.getApplication()).getType(true));
        assertEquals("CancelOrderAnonymous", new CancelOrder(RuntimeEnvironment.getApplication()).setEnableAnonymousOrders(true).getType(true));
    }

    @Test
    public void anAnonymousRequestLeavesTheTypeOfTheNextRequestAlone() {
        // The anonymous flag is set on three throwaway requests; the fresh instances below must
        // still give the account method names, so the flag must not carry over between instances.
        order().setEnableAnonymousOrders(true);
        new GetStatus(RuntimeEnvironment.getApplication()).setEnableAnonymousOrders(true);
        new CancelOrder(RuntimeEnvironment.getApplication()).setEnableAnonymousOrders(true);

        assertEquals("InsertTarget", order().getType(true));
        assertEquals("GetStatusExtended", new GetStatus(RuntimeEnvironment.getApplication()).getType(true));
        assertEquals("CancelOrder", new CancelOrder(RuntimeEnvironment.getApplication()).getType(true));
    }
}
