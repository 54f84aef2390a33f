/*
 * Base activity for the app's screens. Each onCreate sets the default font, hides the system bars,
 * records the network and location state, and registers three broadcast receivers that onDestroy
 * unregisters. The two state receivers check the system again on each broadcast and pass the
 * result to the Updated methods. Those methods store the value and call the empty Changed hooks
 * only when it differs from the cached one, so subclasses react only to real transitions. The
 * third receiver takes the app's notification actions at a high filter priority, consumes them,
 * and turns them into notifications through createNotification, which subclasses can override.
 */
package com.solteno.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.Model;
import com.solteno.util.AppSettings;
import com.solteno.util.NotificationHelper;
import com.netinformatika.netcab.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class ActivityConnected extends AppCompatActivity implements ActionMode.Callback
{
    private static final String TAG = "ActivityConnected";

    /**
     * Both flags start true and are replaced in onCreate with the real state. The Updated methods
     * compare incoming states against them.
     */
    protected boolean mConnected = true;
    protected boolean mLocationEnabled = true;
    /**
     * This field is static, so one set of system UI visibility flags is shared by every subclass
     * instance. hideSystemUI applies it to the decor view.
     */
    static int hideUiOptions;

    LoadingDialog loadingDialog = new LoadingDialog(this);
    private View mDecorView;

    /**
     * Set while a delayed hide is pending, so repeated calls to hideSystemUIWithDelay queue only
     * one runnable.
     */
    private boolean isHidingSystemUI;

    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/Quicksand-Medium.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()))
                .build());

        // The decor view must be stored before hideSystemUI runs, because that method uses it
        // directly.
        mDecorView = getWindow().getDecorView();
        hideSystemUI();

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();

        // The starting states are read before the receivers are registered, so the first broadcast
        // is compared with a real value and not with the field defaults.
        mLocationEnabled = checkLocationState();
        mConnected = checkNetworkConnection();

        Log.d(TAG, "registeredReceivers");
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkStateReceiver, intentFilter);
        IntentFilter intentFilterLocation = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(mLocationStateReceiver, intentFilterLocation);

        //notifications and alerts
        mFilter.addAction("NEW_WAITING_TARGET");
        mFilter.addAction("MESSAGE_TO_CUSTOMER");
        mFilter.addAction("VEHICLE_ARRIVED");
        mFilter.addAction("PAYMENT_COMPLETED_SUCCESSFULLY");
        mFilter.addAction("PRICE_DISCOUNT_APPLIED");

        // Priority 1000 lets this receiver get an ordered broadcast of these actions ahead of
        // lower-priority receivers, which abortBroadcast then shuts out.
        mFilter.setPriority(1000);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        registerReceiver(mNotificationReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The hide flags are applied again each time the activity resumes, so they are in force
        // after it comes back to the foreground.
        hideSystemUI();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        hideSystemUI();
    }

    private void hideSystemUI() {
        mDecorView.setSystemUiVisibility(hideUiOptions);
    }

    /**
     * Calls made while a hide is pending are dropped. For example, three calls within five seconds
     * give a single hide 5000 ms after the first call. The Handler binds to the calling thread's
     * looper, so this method must be called from a thread that has one, such as the main thread.
     */
    public void hideSystemUIWithDelay() {
        if (!isHidingSystemUI) {
            isHidingSystemUI = true;
            new Handler().postDelayed(() -> {
                hideSystemUI();
                isHidingSystemUI = false;
            }, 5000);
        }
    }

    @Override
    protected void onDestroy() {
        // Model state is saved before the receivers are removed and before the superclass tears
        // the activity down.
        Model.saveModelState(getApplicationContext());
        Log.d(TAG, "unregisteredReceivers");
        // Each receiver registered in onCreate is unregistered here. Unregistering a receiver that
        // was never registered throws IllegalArgumentException, so the two lists must stay in
        // step.
        unregisterReceiver(mNetworkStateReceiver);
        unregisterReceiver(mLocationStateReceiver);
        unregisterReceiver(mNotificationReceiver);
        super.onDestroy();
    }

    /**
     * Returns false when there is no connectivity service or no active network. Returns true only
     * if the active network reports both connected and available.
     */
    private boolean checkNetworkConnection()
    {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (null == connMgr)
            return false;
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        return null != activeInfo && activeInfo.isConnected() && activeInfo.isAvailable();
    }

    /**
     * Location counts as enabled if either the GPS provider or the network provider is on. A
     * missing location service gives false.
     */
    private boolean checkLocationState()
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        return (locationManager != null) && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Empty hook for subclasses, called only when the location state actually flips.
     */
    protected void onLocationStateChanged(boolean locationEnabled)
    {

    }

    /**
     * Drops broadcasts that repeat the current state. For example, a providers-changed broadcast
     * while location is still enabled leaves mLocationEnabled true and calls no hook.
     */
    protected void onLocationStateUpdated(boolean locationEnabled)
    {
        Log.d(TAG, "onLocationStateUpdated(" + locationEnabled + ")");
        if (locationEnabled != mLocationEnabled)
        {
            mLocationEnabled = locationEnabled;
            onLocationStateChanged(locationEnabled);
        }
    }

    /**
     * Empty hook for subclasses, called only on a real connectivity change.
     */
    protected void onConnectivityChanged(boolean connected)
    {

    }

    /**
     * Filters the same way as onLocationStateUpdated, so a CONNECTIVITY_ACTION broadcast while
     * still connected changes nothing.
     */
    protected void onConnectivityUpdated(boolean connected)
    {
        if (connected != mConnected)
        {
            mConnected = connected;
            onConnectivityChanged(connected);
        }
    }
    /**
     * The broadcast's contents are ignored. The receiver queries the connectivity manager again
     * and forwards the fresh result.
     */
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityConnected.this.onConnectivityUpdated(checkNetworkConnection());
        }
    };

    private final BroadcastReceiver mLocationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityConnected.this.onLocationStateUpdated(checkLocationState());
        }
    };

    /**
     * Filled with the notification actions in onCreate. Field initializers run at construction,
     * before onCreate, so the filter already exists by then.
     */
    private IntentFilter mFilter = new IntentFilter();

    private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver.onReceive");
            // Stops an ordered broadcast from reaching lower-priority receivers, then builds the
            // notification here.
            abortBroadcast();
            ActivityConnected.this.createNotification(context, intent);
        }
    };

    /**
     * NEW_WAITING_TARGET is wrapped in an explicit intent for WaitingTargetsActivity that carries
     * the original extras. The three arrival, payment and discount actions pass the received
     * intent through unchanged. MESSAGE_TO_CUSTOMER, or any other action, shows nothing. A null
     * action skips the switch, because switching on a null string throws.
     */
    protected void createNotification(Context context, Intent intent)
    {
        NotificationHelper notificationHelper = new NotificationHelper();

        if(intent.getAction()!=null)
            switch (intent.getAction())
            {
                case "NEW_WAITING_TARGET":
                    Intent waitingTargetIntent = new Intent(context, WaitingTargetsActivity.class);
                    waitingTargetIntent.putExtras(intent.getExtras());
                    notificationHelper.ShowNotification(context, waitingTargetIntent);
                    break;
                case "MESSAGE_TO_CUSTOMER":
                    break;
                case "VEHICLE_ARRIVED":
                case "PAYMENT_COMPLETED_SUCCESSFULLY":
                case "PRICE_DISCOUNT_APPLIED":
                    notificationHelper.ShowNotification(context, intent);
                    break;
            }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The ViewPump wrapper, which applies the configured default font, is attached only when
        // AppSettings.getEnableEkstraMode() is true. Otherwise the plain base context is used.
        if(AppSettings.getEnableEkstraMode())
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        else
            super.attachBaseContext(newBase);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The switch has no cases, so every item click falls through to false, meaning the click
        // was not handled.
        switch (item.getItemId()) {
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }
}
