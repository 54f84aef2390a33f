/*
 * Runs the startup screen: it loads model state and settings, reads a dynamic link that may carry
 * a Base64 username, asks for fine location permission, and then sends the user either straight to
 * the next screen or into a login flow. Login decisions meet in handleLoggingIn, which is reached
 * from the Firebase auth listener (added in onStart, removed in onStop or once a user is found)
 * and from connectivity changes. A Firebase user with no stored app user id is first registered
 * with AuthenticateAppUserRequest, and an older email/password account is logged in with a Login
 * request. Both requests run on SendMessageTask, and their replies come back in onResponse, which
 * either opens the next screen or brings back the login button with a snackbar. startMainActivity
 * picks its target from the activityCode extra and also refreshes the push token.
 */
package com.solteno.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.facebook.applinks.AppLinkData;
import com.firebase.ui.auth.AuthUI;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.cyteto.mobile.sdk.android.CellularService;
import com.cyteto.mobile.sdk.android.callback.CellularCallback;
import com.cyteto.mobile.sdk.android.exception.CellularException;
import com.cyteto.mobile.sdk.android.response.CoverageResponse;
import com.solteno.ConnectionDetector;
import com.solteno.FusedLocationTracker;
import com.solteno.Globals;
import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.requests.AuthenticateAppUserRequest;
import com.solteno.requests.Login;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.AuthenticateAppUserResponse;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.service.MyFirebaseMessagingService;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.netinformatika.netcab.R;
import com.splunk.mint.Mint;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

public class ActivityAutologin extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener, FirebaseAuth.AuthStateListener {

    private static final String TAG = "ActivityAutoLogin";

    /**
     * Settings singleton, assigned near the end of onCreate. The login and response paths read and
     * write the stored user identity through it.
     */
    Settings settings;

    HapticDialog hapticDialog = new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);
    /**
     * Request code for the wireless settings screen. When that screen returns, onActivityResult
     * goes straight to startMainActivity, whatever the result code.
     */
    int requestCodeSettings = 1;
    Permission permission = new Permission(this);

    /**
     * Static, so these outlive a single activity instance. onResume creates them only while
     * handler is still null, and finishStory replaces handler before posting the same runnable
     * again.
     */
    private static Handler handler;
    private static Runnable runnable;

    /**
     * Set to true when loginAndFinishActivity begins.
     */
    private static boolean activityClosed;

    private Button loginButtonStartup;
    FusedLocationTracker tracker;
    private ConstraintLayout activityStartupParentLayout;
    ImageView activityStartupTaxiLogoImageView;
    ImageView activityStartupTaxiImageView;
    ProgressBar autoLoginProgress;
    View llAutoLoginLayout;
    /**
     * Read from the "activityCode" extra. With internet available, 0 (the default) leads
     * startMainActivity to MainActivity and 1 leads it to WaitingTargetsActivity; any other value,
     * or no internet, shows the connectivity error dialog instead.
     */
    int activityCode = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Startup continues whatever the user answered, because finishStory checks the fine
        // location permission again before it starts the tracker.
        finishStory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        activityCode = intent.getIntExtra("activityCode", 0);
        // AppSettings has to be initialized before the ekstra mode and authentication flags are
        // read below.
        AppSettings.initialize(this);
        // The theme is set before setContentView so that the layout inflates with it.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_startup);

        activityStartupParentLayout = findViewById(R.id.activityStartupParentLayout);
        activityStartupTaxiLogoImageView = findViewById(R.id.activityStartupTaxiLogoImageView);
        activityStartupTaxiImageView = findViewById(R.id.activityStartupTaxiImageView);
        autoLoginProgress = findViewById(R.id.autoLoginProgress);

        loginButtonStartup = findViewById(R.id.loginButtonStartup);
        // The button is the manual way in and is shown only when automatic login does not go
        // ahead; handleLoginRequest chooses the sign-in method.
        loginButtonStartup.setOnClickListener(view -> {
            handleLoginRequest();
        });

        final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

        Model.loadModelState(getApplicationContext());

        AppLinkData.fetchDeferredAppLinkData(getApplicationContext(), appLinkData -> {
        });

        // Starts the crash reporting session, with the key chosen by the ekstra mode setting.
        if (!AppSettings.getEnableEkstraMode()) {
            Mint.initAndStartSession(this.getApplication(), "MINT_API_KEY"); // Testing and production key
        } else {
            Mint.initAndStartSession(this.getApplication(), "MINT_EKSTRA_API_KEY"); // Ekstra key
        }

        // Looks up a Firebase dynamic link in the launch intent. The listeners run when the lookup
        // completes, separately from the permission and login steps that follow in onCreate.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(pendingDynamicLinkData -> {
                    Uri deepLink = null;
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.getLink();
                    }

                    if (deepLink != null) {
                        // The scheme-specific part of a hierarchical link keeps its leading
                        // slashes, so "//host/un.X" splits into "", "", "host" and "un.X". The
                        // empty parts are skipped and "host" gives the key "ho", which no case
                        // matches.
                        String dlString = deepLink.getSchemeSpecificPart();
                        String[] split = dlString.split("/");
                        Settings settings = Settings.getInstance(getApplicationContext());
                        for (String s : split) {
                            if (s.length() > 0) {
                                // Characters 0 and 1 form the key, character 2 is taken as a
                                // separator, and the payload starts at index 3.
                                String identifier = s.substring(0, 2); // 'un', 'pw', ...
                                switch (identifier) {
                                    case "un":
                                        // Only the "un" key is handled. Its payload is
                                        // Base64-decoded, read as UTF-8, stored as the email, and
                                        // login is marked active so that later checks treat the
                                        // account as present.
                                        byte[] data = Base64.decode(s.substring(3), Base64.DEFAULT);
                                        try {
                                            String username = new String(data, "UTF-8");
                                            settings.setEmail(username);
                                            settings.setLoginActive(true);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }
                            }
                        }
                    }

                })
                .addOnFailureListener(e -> {
                    // A failed lookup is only logged, and startup goes on without link data.
                    Log.e(TAG, "getDynamicLink.onFailure", e);
                });

        // Either path reaches finishStory: directly when the permission is already held, or
        // through onRequestPermissionsResult after request 1340.
        if (!permission.hasPermissions(permissions)) {
            permission.requestMultiplePermissions(permissions, 1340);
        } else {
            finishStory();
        }

        settings = Settings.getInstance(ActivityAutologin.this);

        // Uses the connection flag inherited from ActivityConnected. When the device is offline at
        // creation, the error dialog appears at once instead of waiting for a connectivity change.
        if (!mConnected) {
            onConnectivityChanged(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Because handler is static, this first posting happens once per process, not once per
        // activity instance, until something replaces or clears the handler.
        if (handler == null) {
            handler = new Handler();
            runnable = () -> {
            };
            handler.postDelayed(runnable, 10000);
        }
    }

    /**
     * Method which starts authentication process for old app user. Authentication is possible by email and password in settings.
     */
    private void startAuthenticationProcess() {
        // Get authenticated user.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // An active email/password account takes priority. Otherwise the main screen opens only
        // when the cellular-SDK flag is on, no Firebase user exists, login is marked active, the
        // stored app user id is above 0 and the authenticated user id is not empty. If none of
        // this holds, nothing happens and the login button stays as the next step.
        if (this.oldUserAccountIsActive()) {
            this.loginWithEmailAndPassword();
        } else if (AppSettings.getCytetoAuthenticationEnabled() && user == null && settings.getLoginActive() && settings.getIdAppUser() > 0 && !settings.getAuthenticatedUserId().equals("")) {
            // start main activity
            this.startMainActivity();
        }
    }

    private void loginWithEmailAndPassword() {
        // The activity is the response listener, so the reply arrives in onResponse as a
        // LoginResponse.
        SendMessageTask messageTask = new SendMessageTask(this, getApplicationContext());
        // Get device id from Android API.
        AndroidId androidId = new AndroidId(this);
        // The Android ID goes into the imei field of the request.
        String imei = androidId.getAndroidId();

        messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new Login()
                        .setEmail(settings.getEmail())
                        .setPassword(settings.getPassword())
                        .setImei(imei)
                        .setDeviceType("android")
        );
    }

    private void finishStory() {
        // Every check runs after a one-second delay, so connectivity and the GPS state are read
        // then, not when the method is called.
        new Handler().postDelayed(() -> {
            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

            boolean isInternetAvailable = cd.isConnectingToInternet();
            // The system connectivity check comes first, and the inherited mConnected flag must
            // also be true. With no internet the error dialog is shown; with internet but
            // mConnected false, nothing further happens.
            if (isInternetAvailable) {
                if (mConnected) {
                    LocationManager manager = (LocationManager) ActivityAutologin.this.getSystemService(Context.LOCATION_SERVICE);
                    if (manager != null) {
                        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            // Tracking starts only when the GPS provider is enabled and fine
                            // location is granted. If either is missing, this step ends quietly.
                            if (permission.checkFineLocationPermission()) {
                                handler = new Handler();
                                handler.postDelayed(runnable, 3000);
                                // The tracker is stored in a field so that its callback can reach
                                // it and stop GPS after the first location arrives, which makes
                                // this a one-shot fix.
                                tracker = new FusedLocationTracker(ActivityAutologin.this, new FusedLocationTracker.FusedLocationTrackerInterface() {
                                    @Override
                                    public void onLocationReceived(Location location) {
                                        tracker.stopUsingGPS();
                                    }
                                }, null);
                            }
                        }
                    }
                }
            } else {
                onConnectivityChanged(false);
            }
        }, 1000);
    }


    private void loginAndFinishActivity() {
        activityClosed = true;
        Log.d(TAG, "loginAndFinishActivity");

        SendMessageTask messageTask = new SendMessageTask(this, getApplicationContext());

        // Older account path. With READ_PHONE_STATE granted, the Login carries the Android ID.
        // Without it, the permission is requested, and the block at 276 sends the Login with an
        // empty device id in the same call. In either case, GPS being off skips the request and
        // opens the main screen.
        if (this.oldUserAccountIsActive()) {
            LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            if (!permission.checkReadPhoneStatePermission()) {
                permission.requestPermissionReadPhoneState();
            } else if (manager != null) {
                // Get device id from Android API.
                AndroidId androidId = new AndroidId(this);
                String imei = androidId.getAndroidId();
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new Login()
                                    .setEmail(settings.getEmail())
                                    .setPassword(settings.getPassword())
                                    .setImei(imei)
                                    .setDeviceType("android")
                    );
                } else {
                    if (loadingDialog != null)
                        loadingDialog.hideLoading();
                    startMainActivity();
                }
            }

            // True only when the permission is still missing, so with the permission granted only
            // the request above is sent.
            if (!permission.checkReadPhoneStatePermission() && manager != null) {
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new Login()
                                    .setEmail(settings.getEmail())
                                    .setPassword(settings.getPassword())
                                    .setImei("")
                                    .setDeviceType("android")
                    );
                } else {
                    if (loadingDialog != null)
                        loadingDialog.hideLoading();
                    startMainActivity();
                }
            }
        } else {
            // No stored email/password account: with GPS enabled, a Login with every field an
            // empty string is sent; otherwise the main screen opens directly.
            LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Login()
                                .setEmail("")
                                .setPassword("")
                                .setImei("")
                                .setDeviceType("")
                );
            } else {
                if (loadingDialog != null)
                    loadingDialog.hideLoading();
                startMainActivity();
            }
        }
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        // The loading indicator is hidden for every reply, including reply types this method does
        // not otherwise handle.
        if (loadingDialog != null)
            loadingDialog.hideLoading();

        if (response instanceof LoginResponse) {
            // Success needs both a transport response of 0 and a login status of 0. Any other pair
            // brings back the manual login screen.
            if (response.getResponse() == 0 && ((LoginResponse) response).getLoginStatus() == 0) {
                // Start main activity
                startMainActivity();
            } else {
                // Undoes the splash state set in handleLoggingIn: the button and images come back,
                // the background turns plain white and the progress bar is removed.
                loginButtonStartup.setVisibility(View.VISIBLE);
                activityStartupTaxiImageView.setVisibility(View.VISIBLE);
                activityStartupTaxiLogoImageView.setVisibility(View.VISIBLE);
                activityStartupParentLayout.setBackground(getDrawable(R.color.white));
                autoLoginProgress.setVisibility(View.GONE);

                this.showSnackBar();
            }
        } else if (response instanceof AuthenticateAppUserResponse) {
            // On success, the server's ids and profile are stored before the next screen opens, so
            // that screen and later startup checks find them. The app user id goes through
            // setEkstraIdAppUser.
            if (response.getResponse() == 0 && ((AuthenticateAppUserResponse) response).getLoginStatus() == 0) {
                settings.setEkstraIdAppUser(((AuthenticateAppUserResponse) response).getAppUserId());
                settings.setAuthenticatedUserId(((AuthenticateAppUserResponse) response).getAuthenticationId());
                settings.setEmail(((AuthenticateAppUserResponse) response).getEmail());
                settings.setName(((AuthenticateAppUserResponse) response).getName());
                settings.setSurname(((AuthenticateAppUserResponse) response).getSurname());
                settings.setLoginActive(true);

                // Start main activity
                startMainActivity();
            } else {
                loginButtonStartup.setVisibility(View.VISIBLE);
                activityStartupTaxiImageView.setVisibility(View.VISIBLE);
                activityStartupTaxiLogoImageView.setVisibility(View.VISIBLE);
                activityStartupParentLayout.setBackground(getDrawable(R.color.white));
                autoLoginProgress.setVisibility(View.GONE);

                this.showSnackBar();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Returning from wireless settings goes straight to startMainActivity, which checks
        // internet again and shows the dialog once more if the device is still offline.
        if (requestCode == requestCodeSettings) {
            startMainActivity();
        } else if (requestCode == 1341) {
            finishStory();
        } else if (requestCode == 1339) {
            finishStory();
        } else if (requestCode == Globals.REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                // Successfully signed in
                findViewById(R.id.activityStartupTaxiLogoImageView).setVisibility(View.VISIBLE);
                this.addAuthenticatedUserToService();
            } else {
                // Login failed
                this.autoLoginProgress.setVisibility(View.GONE);
                this.loginButtonStartup.setVisibility(View.VISIBLE);
                findViewById(R.id.activityStartupTaxiImageView).setVisibility(View.VISIBLE);
                findViewById(R.id.activityStartupTaxiLogoImageView).setVisibility(View.VISIBLE);
                setTheme(R.style.AppTheme);
            }
        }

        // A separate check, not part of the chain above. A canceled cellular login only hides the
        // progress bar and shows the button again, so the user can retry.
        if (requestCode == Globals.REQUEST_CYTETO_LOGIN && resultCode == Activity.RESULT_CANCELED) {
            // Login canceled
            this.autoLoginProgress.setVisibility(View.GONE);
            this.loginButtonStartup.setVisibility(View.VISIBLE);
        }
    }

    private void addAuthenticatedUserToService() {

        // Expects a signed-in Firebase user. It is reached after a successful sign-in result or
        // from handleLoggingIn with a non-null user.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        SendMessageTask messageTask = new SendMessageTask(this, getApplicationContext());
        AuthenticateAppUserRequest request = new AuthenticateAppUserRequest();
        request.setPhoneNumber(user.getPhoneNumber());
        request.setDeviceType("android");
        request.setAuthenticationID(user.getUid());
        request.setImei(new AndroidId(this).getAndroidId());
        request.setAuthenticationType(0);
        // The reply comes back in onResponse as an AuthenticateAppUserResponse.
        messageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Method which starts main activity.
     */
    private void startMainActivity() {
        this.startMainActivity(true);
    }

    /**
     * Method which starts main activity.
     */
    private void startMainActivity(boolean startAtLogin) {
        Log.d(TAG, "startMainActivity");

        // Internet is checked at call time, so a device that has gone offline lands in the
        // connectivity dialog, not on the next screen.
        boolean isInternetAvailable = new ConnectionDetector(getApplicationContext()).isConnectingToInternet();

        if (isInternetAvailable && activityCode == 0) {
            Intent intent = new Intent(ActivityAutologin.this, MainActivity.class);
            // CLEAR_TOP removes activities above an existing MainActivity, and finish() takes this
            // screen off the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(Globals.EXTRA_CONNECTION_STATE, 4);
            startActivity(intent);
            finish();
            Log.d(TAG, "finish()");
        } else if (isInternetAvailable && activityCode == 1) {
            Intent intent = new Intent(this, WaitingTargetsActivity.class);
            // REORDER_TO_FRONT brings an existing WaitingTargetsActivity instance forward instead
            // of creating another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            Log.d(TAG, "finish()");
        } else {
            onConnectivityChanged(false);
        }

        // In case that user is already authenticated we should try to update Firebase push notification token.
        this.updateFirebaseTokenForUser();
    }

    @Override
    protected void onConnectivityChanged(boolean state) {
        if (!state) {
            // Yes opens wireless settings with requestCodeSettings, so coming back goes through
            // onActivityResult to startMainActivity. No closes this screen.
            hapticDialog.showHapticDialog(ActivityAutologin.this.getResources().getString(R.string.dialog_error), ActivityAutologin.this.getResources().getString(R.string.dialog_connectivity_error), HapticDialog.HapticDialogButtonType.YesNo,
                    (HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType type, Object value) -> {
                        if (response == HapticDialog.HapticDialogResponse.Yes) {
                            startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), requestCodeSettings);
                        } else if (response == HapticDialog.HapticDialogResponse.No) {
                            ActivityAutologin.this.finish();
                        }
                    }, HapticDialog.HapticDialogType.DoNothing);
        } else {
            hapticDialog.hideHapticDialog();
            // On reconnection the login decision runs again with whatever Firebase user is
            // current.
            handleLoggingIn(FirebaseAuth.getInstance().getCurrentUser());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Firebase calls the listener once right after it is registered, so handleLoggingIn runs
        // on every start, not only on real auth changes.
        FirebaseAuth.getInstance().addAuthStateListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FirebaseAuth.getInstance().removeAuthStateListener(this);
    }

    @Override
    public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
        this.handleLoggingIn(firebaseAuth.getCurrentUser());
    }

    private void handleLoggingIn(FirebaseUser firebaseUser) {
        if (firebaseUser != null) {

            // Switches to the splash state with a progress bar while the signed-in user is
            // processed.
            loginButtonStartup.setVisibility(View.GONE);
            activityStartupTaxiImageView.setVisibility(View.GONE);
            activityStartupTaxiLogoImageView.setVisibility(View.GONE);
            activityStartupParentLayout.setBackground(getDrawable(R.drawable.splash_screen_drawable));
            autoLoginProgress.setVisibility(View.VISIBLE);

            // Removed here so that later auth events cannot start the flow a second time while
            // registration or the screen change is pending.
            FirebaseAuth.getInstance().removeAuthStateListener(this);

            settings.setAuthenticatedUserId(firebaseUser.getUid());
            settings.setMobile(firebaseUser.getPhoneNumber());
            settings.setLoginActive(true);
            // With no stored app user id, the user is registered first, and onResponse then moves
            // on. Otherwise the main screen opens at once.
            if (settings.getIdAppUser() == 0) {
                this.addAuthenticatedUserToService();
            } else {
                startMainActivity();
            }
        } else if (this.oldUserAccountIsActive()) {
            // An older email/password account logs in automatically behind the same splash state.
            loginButtonStartup.setVisibility(View.GONE);
            activityStartupTaxiImageView.setVisibility(View.GONE);
            activityStartupTaxiLogoImageView.setVisibility(View.GONE);
            activityStartupParentLayout.setBackground(getDrawable(R.drawable.splash_screen_drawable));
            autoLoginProgress.setVisibility(View.VISIBLE);

            this.loginWithEmailAndPassword();
        } else if (!mConnected) {
            onConnectivityChanged(false);
        } else {
            // No user of any kind: the manual login screen is shown, then
            // startAuthenticationProcess may still skip ahead when the cellular-SDK conditions are
            // met.
            loginButtonStartup.setVisibility(View.VISIBLE);
            activityStartupTaxiImageView.setVisibility(View.VISIBLE);
            activityStartupTaxiLogoImageView.setVisibility(View.VISIBLE);
            activityStartupParentLayout.setBackground(getDrawable(R.color.white));
            autoLoginProgress.setVisibility(View.GONE);
            this.startAuthenticationProcess();
        }
    }

    private void handleLoginRequest() {
        // Order of preference: cellular SDK, then the app's own phone authentication screen, then
        // the FirebaseUI phone flow.
        if (AppSettings.getCytetoAuthenticationEnabled()) {
            this.requestCytetoLogin();
        } else if (AppSettings.useCustomFirebasePhoneAuth()) {
            this.startActivityForResult(new Intent(this, ActivityPhoneAuthentication.class), Globals.REQUEST_LOGIN);
        } else {
            this.requestFirebaseLogin();
        }
    }

    private void requestFirebaseLogin() {
        // Phone number is the only sign-in provider offered. The result returns under
        // REQUEST_LOGIN.
        List<AuthUI.IdpConfig> providers = Collections.singletonList(
                new AuthUI.IdpConfig.PhoneBuilder().build()
        );

        Intent signInIntent = AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setTheme(R.style.LoginTheme)
                .setTosAndPrivacyPolicyUrls("https://company.example", "https://company.example")
                .build();

        startActivityForResult(signInIntent, Globals.REQUEST_LOGIN);
    }

    private void requestCytetoLogin() {
        CellularService cellularService = new CellularService(this);

        // The callback is registered before checkCoverage is called, so the outcome has a handler
        // when it arrives. Both the negative outcome and an error fall back to the FirebaseUI
        // phone login.
        cellularService.registerCallback(new CellularCallback<CoverageResponse>() {
            @Override
            public void onSuccess(CoverageResponse response) {
                if (response.parseResponse()) {
                    Log.d(TAG, "onSuccess: CyteTo is available");
                    startCytetoActivity();
                } else {
                    requestFirebaseLogin();
                }
            }

            @Override
            public void onError(CellularException error) {
                Log.d(TAG, "onError: Error" + error.exception.toString());
                requestFirebaseLogin();
            }
        });

        autoLoginProgress.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the button's space in the layout while the coverage check runs.
        loginButtonStartup.setVisibility(View.INVISIBLE);
        cellularService.checkCoverage();
    }

    private void startCytetoActivity() {
        Intent intent = new Intent(this, ActivityCytetoAuthentication.class);
        // onActivityResult handles only the canceled result for this request code.
        this.startActivityForResult(intent, Globals.REQUEST_CYTETO_LOGIN);
    }

    /**
     * Method which update Firebase push notification token for user.
     */
    private void updateFirebaseTokenForUser() {
        // Runs asynchronously. A failure stores an empty token, and success stores the new token
        // and sends it to the backend.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        settings.setPushNotificationToken("");
                        return;
                    }

                    // Get new Instance ID token
                    String token = task.getResult().getToken();
                    settings.setPushNotificationToken(token);

                    // Send registration token to backend server
                    MyFirebaseMessagingService.sendRegistrationToServer(token, this);
                });

    }

    private boolean oldUserAccountIsActive() {
        // Fetches Settings itself instead of using the field.
        Settings settings = Settings.getInstance(this);

        // All three are needed: a non-empty email, a non-empty password and login marked active.
        // Clearing any one of them sends startup down the Firebase or manual login paths.
        return settings != null && !settings.getEmail().equals("") && !settings.getPassword().equals("") && settings.getLoginActive();
    }

    private void showSnackBar() {
        // Anchored to the root layout; shown after a failed reply in onResponse, next to the
        // restored login button.
        Snackbar.make(findViewById(R.id.activityStartupParentLayout), "Login failed, try again", Snackbar.LENGTH_SHORT).show();
    }
}
