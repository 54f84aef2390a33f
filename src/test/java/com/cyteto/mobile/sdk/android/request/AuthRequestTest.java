/*
 * Checks the URI that AuthRequest.Builder builds: parameter order for the AUTH and COVERAGE API
 * types, how scope is split, the random default state, and the omission of unset parameters.
 */
package com.cyteto.mobile.sdk.android.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestTest {

    /**
     * Returns a fresh AUTH builder with client id "c" on each call, so the tests share no builder
     * state.
     */
    private static AuthRequest.Builder auth() {
        AuthRequest.Builder builder = new AuthRequest.Builder(Uri.parse("https://localhost/a")).setClientId("c");
        builder.setApiType(API_TYPE.AUTH);
        return builder;
    }

    @Test
    public void authAddsOAuthParametersClientIdThenCustomOnesCoverageOnlyClientId() {
        AuthRequest.Builder builder = auth().setRedirectUri(Uri.parse("https://localhost/cb"))
                .setScope("openid phone").setState("s1");
        builder.addQueryParam("login_hint", "381");
        // Expected order is redirect_uri, response_type=code, scope and state, then client_id and
        // the custom parameters in the order they were added. The space in the scope is encoded as
        // %20.
        assertEquals("https://localhost/a?redirect_uri=https%3A%2F%2Flocalhost%2Fcb&response_type=code"
                + "&scope=openid%20phone&state=s1&client_id=c&login_hint=381", builder.build().toUri().toString());

        // Switching the same builder to COVERAGE drops every OAuth parameter but keeps client_id
        // and the added login_hint.
        builder.setApiType(API_TYPE.COVERAGE);
        assertEquals("https://localhost/a?client_id=c&login_hint=381", builder.build().toUri().toString());
    }

    @Test
    public void scopeSplitsOnTheLiteralSpacePlusAndStateIsRandomWhenNotSetAndUnsetRedirectAndScopeAreLeftOut() {
        // "openid +phone" comes back as "openid, phone", so " +" is treated as a separator rather
        // than as part of a scope.
        assertEquals("openid, phone", auth().setScope("openid +phone").build().toUri().getQueryParameter("scope"));
        Uri first = auth().build().toUri();
        // The pattern accepts exactly 22 characters from the URL-safe base64 alphabet.
        assertTrue(first.getQueryParameter("state").matches("[A-Za-z0-9_-]{22}"));
        // Two separate builds must yield different states, which a fixed default would fail.
        assertNotEquals(first.getQueryParameter("state"), auth().build().toUri().getQueryParameter("state"));
        assertNull(first.getQueryParameter("redirect_uri"));
        assertNull(first.getQueryParameter("scope"));
    }
}
