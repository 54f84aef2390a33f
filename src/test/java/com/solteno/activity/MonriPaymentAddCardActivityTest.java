/*
 * Robolectric tests of the card-adding screen and its 3-D Secure screen against the taxi server.
 * The form is prefilled from Settings, and each missing or invalid part is named, while a
 * Visa-only setting rejects other cards. Saved cards go into a Gson-encoded list in shared
 * preferences, with the first one marked default and each carrying the server's token, and
 * duplicates and declined cards are refused. The 3-D Secure screen finishes with RESULT_OK only
 * after the confirmation page. setUp stores owner details and an extra user id in Settings before
 * any screen opens, and the helpers fill fields, read the stored list and read the latest dialog
 * message.
 */
package com.solteno.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netinformatika.netcab.R;
import com.solteno.Settings;
import com.solteno.TestSupport;
import com.solteno.model.MonriPaymentCardModel;
import com.solteno.util.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;
import java.util.Scanner;

import stubserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class MonriPaymentAddCardActivityTest {
    private TaxiServer server;

    @Before
    public void setUp() {
        server = TestSupport.freshApp();
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.setEmail("ana@mail.test");
        settings.setName("Ana");
        settings.setSurname("Horvat");
        // The value 7 is later expected as the idAppUser of the card the server records.
        settings.setEkstraIdAppUser(7);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen with the intent the main screen's menu sends. */
    private static MonriPaymentAddCardActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonriPaymentAddCardActivity.class);
        return Robolectric.buildActivity(MonriPaymentAddCardActivity.class, intent).setup().get();
    }

    private static EditText field(Activity activity, int id) {
        android.view.View view = activity.findViewById(id);
        // Some ids point at a TextInputLayout wrapping the field and others at the EditText
        // itself; either way the editable field is returned.
        return view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (EditText) view;
    }

    /**
     * Expiry, CVC, city and zip are fixed; only the number and address vary, and an empty address
     * is used to trigger the address error.
     */
    private static void fill(Activity activity, String number, String address) {
        field(activity, R.id.et_add_source_card_number_ml).setText(number);
        field(activity, R.id.et_add_source_expiry_ml).setText("12/40");
        field(activity, R.id.et_add_source_cvc_ml).setText("123");
        field(activity, R.id.monriCardOwnerAddress).setText(address);
        field(activity, R.id.monriCardOwnerCity).setText("Zagreb");
        field(activity, R.id.monriCardOwnerZipCode).setText("10000");
    }

    private static String cards() {
        // Returns "" when nothing was saved, which tests use to assert that no card was stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MonriPaymentCards", 0)
                .getString("MonriPaymentCardsList", "");
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void formIsPrefilledAndEachMissingPartIsNamed() {
        // With the email cleared, focusing the email field must request a hint with request code
        // 22; answering with a Credential fills the field.
        Settings.getInstance(RuntimeEnvironment.getApplication()).setEmail("");
        MonriPaymentAddCardActivity activity = open();
        assertEquals("Ana Horvat", field(activity, R.id.monriCardOwnerName).getText().toString());

        field(activity, R.id.monriCardOwnerEmail).requestFocus();
        assertEquals(22, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent hint = new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("ana@mail.test").build());
        activity.onActivityResult(22, Activity.RESULT_OK, hint);
        assertEquals("ana@mail.test", field(activity, R.id.monriCardOwnerEmail).getText().toString());

        // With no card data filled in at all, saving only shows the data-missing toast.
        activity.findViewById(R.id.saveMonriCardButton).performClick();
        assertEquals(string(R.string.payment_card_data_missing), ShadowToast.getTextOfLatestToast());

        // A card number that passes but an empty address puts the error on the address layout
        // rather than showing a toast.
        fill(activity, "4111111111111111", "");
        activity.findViewById(R.id.saveMonriCardButton).performClick();
        assertEquals(string(R.string.payment_card_owner_valid_address),
                ((TextInputLayout) activity.findViewById(R.id.monriCardOwnerAddress)).getError().toString());

        // This number differs from the accepted one only in its last digit and must be reported as
        // not valid.
        fill(activity, "4111111111111112", "Ilica 1");
        activity.findViewById(R.id.saveMonriCardButton).performClick();
        assertEquals(string(R.string.payment_card_not_valid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyVisaCardsAreTakenWhenSoSet() {
        // The flag is set before the screen opens; filling a non-Visa number is enough to show the
        // dialog, with no save click.
        TestSupport.set(AppSettings.class, "onlyVisaCardsEnabledForMonriPayment", true);
        fill(open(), "5555555555554444", "Ilica 1");
        assertEquals(string(R.string.payment_card_only_visa), dialogText());
    }

    @Test
    public void twoCardsAreSavedOneAfterTheOtherAndNotTwice() {
        // Each card is saved on its own screen instance, which must finish with RESULT_OK before
        // the next one opens.
        for (String number : new String[]{"4111111111111111", "5555555555554444"}) {
            MonriPaymentAddCardActivity activity = open();
            fill(activity, number, "Ilica 1");
            activity.findViewById(R.id.saveMonriCardButton).performClick();
            TestSupport.await(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
        List<MonriPaymentCardModel> saved =
                new Gson().fromJson(cards(), new TypeToken<List<MonriPaymentCardModel>>() {}.getType());
        // The list keeps save order: the second card is at index 1, only the first is default, and
        // its token matches the server's record at the same index.
        assertEquals("5555555555554444", saved.get(1).getNumber());
        assertTrue(saved.get(0).isDefaultPaymentCard());
        assertFalse(saved.get(1).isDefaultPaymentCard());
        assertEquals(server.cards().get(1).panToken, saved.get(1).getCardToken());
        assertEquals(7, server.cards().get(1).idAppUser);

        // Saving the first number again is refused with a dialog instead of adding a third entry.
        MonriPaymentAddCardActivity again = open();
        fill(again, "4111111111111111", "Ilica 1");
        again.findViewById(R.id.saveMonriCardButton).performClick();
        assertEquals(string(R.string.payment_card_is_already_saved), dialogText());
    }

    @Test
    public void declinedCardShowsItsMessageAndTheButtonComesBack() {
        MonriPaymentAddCardActivity activity = open();
        fill(activity, "4000000000000051", "Ilica 1");
        activity.findViewById(R.id.saveMonriCardButton).performClick();
        // The save button is re-enabled when the request fails, so waiting on it marks the end of
        // the request.
        TestSupport.await(() -> activity.findViewById(R.id.saveMonriCardButton).isEnabled());
        assertEquals(string(R.string.payment_card_not_enough_money), ShadowToast.getTextOfLatestToast());
        assertEquals("", cards());
    }

    @Test
    public void threeDSecureCardIsSavedAfterConfirmation() throws Exception {
        MonriPaymentAddCardActivity activity = open();
        fill(activity, "4000000000000002", "Ilica 1");
        activity.findViewById(R.id.saveMonriCardButton).performClick();
        // A card that needs 3-D Secure starts the authentication screen for a result instead of
        // finishing; that intent is reused to build the screen.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent authIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        TaxiServer.Card card = server.cards().get(0);

        ActivityMonri3DSAuthentication auth =
                Robolectric.buildActivity(ActivityMonri3DSAuthentication.class, authIntent).setup().get();
        WebView webView = auth.findViewById(R.id.monri3DSAuthenticationWebView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The first load goes to the redirector with the issuer action URL-encoded and the card's
        // md at the end.
        assertTrue(url, url.startsWith("https://localhost:8443/Monri3DSAuthenticationRedirector.aspx?action=https%3A%2F%2F")
                && url.endsWith("&md=" + card.md));
        // The user confirms on the issuer's page: the WebView loads the confirmation page, then reports it.
        String confirmation = "https://localhost:8443/Monri3DSAuthentication/confirmation?md=" + card.md;
        // Requests the confirmation page from the server as the WebView would, then reports it
        // finished by hand, because Robolectric's WebView does not load pages itself.
        new URL(confirmation).openStream().close();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, confirmation);
        TestSupport.await(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());

        // Passing the authentication result back to the card screen finishes it with RESULT_OK and
        // stores the card with its server token.
        shadowOf(activity).receiveResult(authIntent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(cards(), cards().contains(card.panToken));
    }

    @Test
    public void base64PaReqAndMdReachTheIssuersPageIntact() throws Exception {
        // PaReq and MD contain '+', '/' and '=', which change meaning inside URLs, so the page
        // served at the loaded URL is read to check both values arrive unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMonri3DSAuthentication.class)
                .putExtra("REDIRECTION_ACTION_URL", "https://localhost:8443/Monri3DSAcs.aspx")
                .putExtra("PAREQ", "eJxVj+s/Ab==").putExtra("MD", "a+b/c=");
        Activity auth = Robolectric.buildActivity(ActivityMonri3DSAuthentication.class, intent).setup().get();
        WebView webView = auth.findViewById(R.id.monri3DSAuthenticationWebView);
        String page;
        try (Scanner scanner = new Scanner(new URL(shadowOf(webView).getLastLoadedUrl()).openStream(), "UTF-8")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // page.
            page = scanner.useDelimiter("\\A").next();
        }
        assertTrue(page, page.contains("name=\"PaReq\" value=\"eJxVj+s/Ab==\"")
                && page.contains("name=\"MD\" value=\"a+b/c=\""));
    }

    @Test
    public void declinedOrLeftAuthenticationIsCanceled() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMonri3DSAuthentication.class)
                .putExtra("REDIRECTION_ACTION_URL", "a").putExtra("PAREQ", "p").putExtra("MD", "m");
        Activity declined = Robolectric.buildActivity(ActivityMonri3DSAuthentication.class, intent).setup().get();
        WebView webView = declined.findViewById(R.id.monri3DSAuthenticationWebView);
        // A finished page under /error ends the screen with RESULT_CANCELED, as does navigating up
        // on a second instance built from the same intent.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost:8443/error?md=m");
        ActivityMonri3DSAuthentication left =
                Robolectric.buildActivity(ActivityMonri3DSAuthentication.class, intent).setup().get();
        left.onSupportNavigateUp();
        for (Activity activity : new Activity[]{declined, left}) {
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
