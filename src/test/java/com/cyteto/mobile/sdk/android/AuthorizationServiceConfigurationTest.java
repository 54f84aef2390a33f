/*
 * Checks that AuthorizationServiceConfiguration loads from the application context. It also checks
 * that a JSON configuration missing any one of its four keys is rejected with an exception whose
 * message names that key.
 */
package com.cyteto.mobile.sdk.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationServiceConfigurationTest {

    @Test
    public void theShippedFileLoadsAndEachOfTheFourKeysIsRequired() throws Exception {
        new AuthorizationServiceConfiguration(RuntimeEnvironment.getApplication());

        String[] keys = {"authorization_url", "coverage_url", "client_id", "redirect_uri"};
        for (String missing : keys) {
            JSONObject json = new JSONObject();
            for (String key : keys) {
                // Each round writes the other three keys, so exactly one key is absent from the
                // JSON.
                if (!key.equals(missing)) json.put(key, "https://localhost/" + key);
            }
            try {
                new AuthorizationServiceConfiguration(new ByteArrayInputStream(json.toString().getBytes()));
                fail(missing);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains(missing));
            }
        }
    }
}
