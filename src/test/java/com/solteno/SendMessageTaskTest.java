/*
 * Runs SendMessageTask on its own against a local TaxiServer holding one account; login() executes
 * a Login, captures the reply in the callback and waits on the main looper for it. A wrong
 * password still yields response code 0 with a non-zero login status, while an unreachable host
 * yields response code 3.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.solteno.requests.Login;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTaskTest {
    private TaxiServer server;

    @Before
    public void setUp() {
        server = TestSupport.freshApp();
        server.addUser("ana@mail.test", "secret", "Ana", "Ilic", "+381641111111");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TaxiMessageResponse login(String password) {
        AtomicReference<TaxiMessageResponse> reply = new AtomicReference<>();
        new SendMessageTask((request, response) -> reply.set(response), RuntimeEnvironment.getApplication())
                .execute(new Login().setEmail("ana@mail.test").setPassword(password).setImei("imei").setDeviceType("android"));
        TestSupport.await(() -> reply.get() != null);
        return reply.get();
    }

    @Test
    public void loginRoundTripWithRightAndWrongPassword() {
        TaxiMessageResponse right = login("secret");
        // Response 0 covers the exchange itself; whether the password was right shows only in
        // getLoginStatus.
        assertEquals(0, right.getResponse());
        assertEquals(0, ((LoginResponse) right).getLoginStatus());

        TaxiMessageResponse wrong = login("guess");
        assertEquals(0, wrong.getResponse());
        assertNotEquals(0, ((LoginResponse) wrong).getLoginStatus());
    }

    @Test
    public void unreachableServerIsRetriedThenAnsweredWithServiceError() {
        server.stop();
        // With the server stopped and the host on port 1, no server answers.
        TestSupport.set(AppSettings.class, "host", "localhost:1");

        assertEquals(3, login("secret").getResponse());
    }
}
