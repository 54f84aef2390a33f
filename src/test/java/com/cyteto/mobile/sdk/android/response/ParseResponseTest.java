/*
 * Checks how the two response types turn an HTTP status and a body into a result.
 */
package com.cyteto.mobile.sdk.android.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseResponseTest {

    @Test
    public void authResponseGivesTheCodeElseTheErrorElseNull() {
        // When the redirect holds both error and code, the code wins. The error is returned only
        // when there is no code, and a redirect with neither gives null.
        assertEquals("c1", new AuthResponse(302, "https://localhost/cb?error=e&code=c1").parseResponse());
        assertEquals("access_denied", new AuthResponse(302, "https://localhost/cb?error=access_denied").parseResponse());
        assertNull(new AuthResponse(302, "https://localhost/cb").parseResponse());
    }

    @Test
    public void coverageIsTrueOnlyForStatus200WithAvailableTrue() {
        assertTrue(new CoverageResponse(200, "{\"available\": true}").parseResponse());
        assertFalse(new CoverageResponse(200, "{\"available\": false}").parseResponse());
        // A 503 gives false even though the body says available, so the status is checked as well
        // as the body.
        assertFalse(new CoverageResponse(503, "{\"available\": true}").parseResponse());
        // A non-boolean "available" value, or a body that is not JSON, yields false rather than
        // throwing.
        assertFalse(new CoverageResponse(200, "{\"available\": \"maybe\"}").parseResponse());
        assertFalse(new CoverageResponse(200, "<html>").parseResponse());
    }
}
