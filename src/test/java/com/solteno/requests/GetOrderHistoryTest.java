/*
 * Tests for reading order history rows from a JSON array and for the body that UpdateUserStatus
 * builds. The history test feeds rows shaped like the TaxiServer stub's GetAppUserHistory answer,
 * with the dispatch time in "/Date(ms)/" form. The profile test builds one body with encryption
 * off and another with it on, then compares the fields.
 */
package com.solteno.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solteno.AppUserOrderHistoryItem;
import com.solteno.TestSupport;
import com.solteno.util.AppSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetOrderHistoryTest {

    @Test
    public void itemsAreParsedUntilABadOne() throws Exception {
        // The third row has no Street; the test expects parsing to stop there, so the fourth,
        // valid row is dropped too and two items remain.
        JSONArray rows = new JSONArray("[{\"Status\":1,\"Street\":\"Knez Mihailova 1\",\"DispatchAt\":\"/Date(1500000000000)/\","
                + "\"Fare\":350.5,\"DiscountedFare\":300},"
                + "{\"Status\":0,\"Street\":\"Kneza Milosa 10\",\"DispatchAt\":\"/Date(1600000000000)/\"},"
                + "{\"Status\":0,\"DispatchAt\":\"/Date(1700000000000)/\"},"
                + "{\"Status\":0,\"Street\":\"Ustanicka 64\",\"DispatchAt\":\"/Date(1800000000000)/\"}]");
        GetOrderHistory history = (GetOrderHistory) new GetOrderHistory().parseResponseFromJsonArray(rows);

        assertEquals(2, history.OrderHistoryArray.size());
        AppUserOrderHistoryItem first = history.OrderHistoryArray.get(0);
        // "/Date(1500000000000)/" is expected to become a Date whose getTime() is 1500000000000
        // milliseconds.
        assertEquals(1500000000000L, first.DispatchAt.getTime());
        assertEquals(300, first.getDiscountedFare(), 0);
        AppUserOrderHistoryItem second = history.OrderHistoryArray.get(1);
        // A row with no DiscountedFare is expected to give -1, and missing Fare and UnitCode to
        // give 0 and "".
        assertEquals(-1, second.getDiscountedFare(), 0);
        assertEquals(0, second.Fare, 0);
        assertEquals("", second.UnitCode);
    }

    @Test
    public void profileBodyIsPlainOrEncryptedAndLeavesAnUnsetIdOut() throws Exception {
        TestSupport.freshApp().stop();
        UpdateUserStatus update = new UpdateUserStatus().setOldEmail("ana@mail.test").setOldPassword("secret")
                .setNewEmail("ana.m@mail.test").setNewPassword("secret2").setName("Ana");
        JSONObject plain = new JSONObject(update.toJson());
        assertEquals("ana@mail.test", plain.getString("oldemail"));
        assertEquals("android", plain.getString("deviceType"));
        // Until setAuthenticationID is called, the key is left out of the body.
        assertFalse(plain.has("authenticationID"));

        // With encryption on, oldemail must no longer be the plain address, while name must stay
        // plain.
        TestSupport.set(AppSettings.class, "enableRijndaelEncryption", true);
        JSONObject encrypted = new JSONObject(update.setAuthenticationID("uid-1").toJson());
        assertFalse(encrypted.getString("oldemail").equals("ana@mail.test"));
        assertEquals("Ana", encrypted.getString("name"));
        assertTrue(encrypted.has("authenticationID"));
        // Set back by hand because the flag is set through TestSupport.set and the test does not
        // reset it any other way.
        TestSupport.set(AppSettings.class, "enableRijndaelEncryption", false);
    }
}
