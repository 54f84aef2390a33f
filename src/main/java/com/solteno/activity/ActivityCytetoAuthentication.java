/*
 * On start, the screen fills the dial-prefix spinner, selects the detected country and opens the
 * phone-number hint picker. A picked or typed number is checked with libphonenumber, and the same
 * check stores the normalized number in phoneNumber. A valid number goes to the cellular SDK. Its
 * success callback stores the returned authentication ID and sends it, with the number, to the
 * server through SendMessageTask; the reply arrives in onResponse because this activity is the
 * listener. Each failure path enables the verify button again and hides the progress bar so the
 * user can retry. The Settings singleton holds the login state that the rest of the app reads.
 */
package com.solteno.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cyteto.mobile.sdk.android.CellularService;
import com.cyteto.mobile.sdk.android.callback.CellularCallback;
import com.cyteto.mobile.sdk.android.exception.CellularException;
import com.cyteto.mobile.sdk.android.request.AuthRequest;
import com.cyteto.mobile.sdk.android.response.AuthResponse;
import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.PhoneNumberArrayAdapter;
import com.solteno.requests.AuthenticateAppUserRequest;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.AuthenticateAppUserResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.service.MyFirebaseMessagingService;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AndroidId;
import com.solteno.util.CountryCodeDetector;
import com.netinformatika.netcab.R;

/**
 * Login flow: phone hint picker, local validation, CyteTo cellular check, server
 * AuthenticateAppUser call, then MainActivity.
 */
public class ActivityCytetoAuthentication  extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    /**
     * Request code that ties the hint picker's result to onActivityResult.
     */
    private static final int PHONE_NUMBER_REQUEST = 1;
    private EditText editTextPhoneNumber;
    private Settings settings;
    private Spinner spinnerMobilePrefix;
    /**
     * Normalized number written by phoneNumberIsValid, for example "+381601234567".
     * finishUserAuthentication sends this value, so a validation must set it before the server
     * request.
     */
    private String phoneNumber;
    private Button verifyPhoneNumberButton;
    private ProgressBar authenticationProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cyteto_authentication);

        Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar customActionBar = new CustomActionBar(this, toolbar);
        customActionBar.build(true);

        settings = Settings.getInstance(this);
        editTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
        authenticationProgress = findViewById(R.id.cytetoAuthenticationProgressBar);
        // Tints the indeterminate progress spinner with the primary color.
        authenticationProgress.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(this, com.firebase.ui.auth.R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        spinnerMobilePrefix = findViewById(R.id.spinnerMobilePrefix);
        PhoneNumberArrayAdapter phoneNumberArrayAdapter = new PhoneNumberArrayAdapter(this);
        spinnerMobilePrefix.setAdapter(phoneNumberArrayAdapter);
        // The detected ISO code is turned into an adapter position and selected inside
        // runOnUiThread, so the spinner is only changed on the UI thread.
        new CountryCodeDetector(isoCountryCode ->
                runOnUiThread(() -> {
                    int position = phoneNumberArrayAdapter.getItemPosition(isoCountryCode);
                    spinnerMobilePrefix.setSelection(position, true);
                }));

        verifyPhoneNumberButton = findViewById(R.id.verifyPhoneNumberCyteto);
        // The button is disabled and the progress bar shown before the request, so a second tap
        // cannot start a parallel authentication. The failure paths undo both.
        verifyPhoneNumberButton.setOnClickListener(view -> {
            if (phoneNumberIsValid()) {
                verifyPhoneNumberButton.setEnabled(false);
                authenticationProgress.setVisibility(View.VISIBLE);
                hideKeyboard();
                authenticatePhoneNumber(phoneNumber);
            } else {
                editTextPhoneNumber.setError("Invalid phone number");
                showSnackBar("Invalid phone number");
            }
        });

        // Started last, because the result handler reads the views set up above.
        requestPhoneNumber();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHONE_NUMBER_REQUEST && resultCode == RESULT_OK) {
            // The credential id holds the full number. Removing the selected prefix leaves the
            // national part, so "+381601234567" with "+381" selected becomes "601234567".
            Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
            editTextPhoneNumber.setText(credential.getId().replace(getNumberPrefix(), ""));
            editTextPhoneNumber.setSelection(editTextPhoneNumber.getText().length());

            // A picked number that validates is sent at once, without a button tap.
            if (phoneNumberIsValid()) {
                verifyPhoneNumberButton.setEnabled(false);
                authenticationProgress.setVisibility(View.VISIBLE);
                authenticatePhoneNumber(phoneNumber);
            }
        }

        // When no hint is available or the user picks another account, the field gets focus and
        // the keyboard opens so the number can be typed.
        if (requestCode == PHONE_NUMBER_REQUEST && (resultCode == CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE ||
                resultCode == CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT)) {

            editTextPhoneNumber.requestFocus();
            showKeyboard();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Reports a cancel to the caller before closing.
        setResult(RESULT_CANCELED);
        finish();

        return super.onSupportNavigateUp();
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {

        if (response instanceof AuthenticateAppUserResponse) {
            // Success needs both a zero response code and a zero login status. Anything else
            // clears the stored authentication ID and lets the user try again.
            if (response.getResponse() == 0 && ((AuthenticateAppUserResponse) response).getLoginStatus() == 0) {
                AuthenticateAppUserResponse authenticationResponse = (AuthenticateAppUserResponse) response;
                settings.setEkstraIdAppUser(authenticationResponse.getAppUserId());
                settings.setAuthenticatedUserId(authenticationResponse.getAuthenticationId());
                settings.setEmail(authenticationResponse.getEmail());
                settings.setName(authenticationResponse.getName());
                settings.setSurname(authenticationResponse.getSurname());
                settings.setLoginActive(true);

                // The token upload runs asynchronously, so MainActivity starts without waiting for
                // it.
                updateFirebaseTokenForUser();
                startMainActivity();
            } else {
                settings.setAuthenticatedUserId("");
                settings.setLoginActive(false);
                showSnackBar("Login failed, please try again");
                verifyPhoneNumberButton.setEnabled(true);
                authenticationProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the Firebase instance token and sends it to the server for the logged-in user. A
     * failed fetch is silently ignored.
     */
    private void updateFirebaseTokenForUser() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    String deviceToken = task.getResult().getToken();
                    MyFirebaseMessagingService.sendRegistrationToServer(deviceToken, this);
                });
    }

    private void startMainActivity() {
        Intent mainActivity = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and removes the
        // activities above it. finish removes this screen, so Back does not return to the login.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivity);
        finish();
    }

    private void requestPhoneNumber() {
        HintRequest phoneNumberHintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();

        // Builds a hint picker limited to phone numbers. Its result comes back under
        // PHONE_NUMBER_REQUEST.
        PendingIntent phoneNumberHintIntent = Credentials.getClient(getApplicationContext()).getHintPickerIntent(phoneNumberHintRequest);

        // A failure to start the picker is only logged. The user can still type the number by
        // hand.
        try {
            startIntentSenderForResult(phoneNumberHintIntent.getIntentSender(),
                    PHONE_NUMBER_REQUEST, null, 0, 0, 0, new Bundle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getNumberPrefix() {
        // Spinner items are string pairs whose second element is the dial prefix, such as "+381".
        return ((String[]) spinnerMobilePrefix.getSelectedItem())[1];
    }

    private boolean phoneNumberIsValid() {
        String[] phoneCountryCode = (String[]) spinnerMobilePrefix.getSelectedItem();
        // For the "CS" entry with prefix +381, the region is set to "RS" before parsing.
        if (phoneCountryCode.length == 2 && phoneCountryCode[0].equals("CS") && phoneCountryCode[1].equals("+381"))
            phoneCountryCode[0] = "RS";

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            // Parsing against the selected region lets a number without a leading plus take that
            // region's country code.
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(editTextPhoneNumber.getText().toString(), phoneCountryCode[0]);
            // The normalized form is stored even when validation then fails.
            this.phoneNumber = "+" + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
            if (!(phoneUtil.isPossibleNumber(phoneNumber) && phoneUtil.isValidNumber(phoneNumber))) {
                // A number that fails and starts with 0 is retried without that digit. For
                // example, "0601234567" is parsed again as "601234567", and that result decides
                // validity and replaces phoneNumber.
                if(editTextPhoneNumber.getText().toString().startsWith("0"))
                {
                    Phonenumber.PhoneNumber tmpPhoneNumber = phoneUtil.parse(editTextPhoneNumber.getText().toString().substring(1), phoneCountryCode[0]);
                    this.phoneNumber = "+" + tmpPhoneNumber.getCountryCode() + tmpPhoneNumber.getNationalNumber();
                    return (phoneUtil.isPossibleNumber(tmpPhoneNumber) && phoneUtil.isValidNumber(tmpPhoneNumber));
                }
                return false;
            }
        } catch (NumberParseException e) {
            // Input that cannot be parsed counts as invalid.
            return false;
        }

        return true;
    }

    private void authenticatePhoneNumber(String phone) {
        // The SDK runs the cellular check, and its outcome arrives in the registered callback.
        CellularService cellularService = new CellularService(this);
        cellularService.registerCallback(new CellularCallback<AuthResponse>() {
            @Override
            public void onError(CellularException e) {
                // Enables the button again and hides the progress bar so the number can be
                // retried.
                showSnackBar("Authentication failed. Check your phone number");
                verifyPhoneNumberButton.setEnabled(true);
                authenticationProgress.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(AuthResponse response) {
                // The CyteTo authentication ID is stored and then forwarded to the server.
                String authenticationID = response.parseResponse();
                // The number, the returned ID and the active-login flag are saved before the
                // server call. onResponse then overwrites or clears them.
                settings.setMobile(phone);
                settings.setAuthenticatedUserId(authenticationID);
                settings.setLoginActive(true);
                finishUserAuthentication(authenticationID);
            }
        });

        AuthRequest.Builder authRequestBuilder = new AuthRequest.Builder();
        // The login hint is the number without its plus sign, so "+381601234567" becomes
        // "381601234567".
        authRequestBuilder.addQueryParam("login_hint", phone.replace("+", ""));
        AuthRequest authRequest = authRequestBuilder.build();
        cellularService.performAuth(authRequest);
    }

    private void finishUserAuthentication(String authenticationID) {
        // This activity is the listener, so the server's reply arrives in onResponse.
        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());

        AuthenticateAppUserRequest request = new AuthenticateAppUserRequest();
        // The phoneNumber field holds the same normalized number that was passed to the cellular
        // check.
        request.setPhoneNumber(phoneNumber);
        request.setDeviceType("android");
        request.setAuthenticationID(authenticationID);
        // The Android ID fills the request's imei field.
        request.setImei(new AndroidId(this).getAndroidId());
        request.setAuthenticationType(1);
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    private void showSnackBar(String message) {
        // The snackbar's text is centered within the bar.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.cytetoAuthenticationParentLayount), message, Snackbar.LENGTH_LONG);
        TextView tv = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        snackbar.show();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is requested only if the input method service is available.
        if(imm!=null)
            imm.showSoftInput(editTextPhoneNumber, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if(imm!=null)
            imm.hideSoftInputFromWindow(editTextPhoneNumber.getWindowToken(), 0);
    }
}
