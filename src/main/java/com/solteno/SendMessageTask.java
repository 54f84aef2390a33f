/*
 * Sends a TaxiMessage as a JSON POST to a web-service method and hands the parsed
 * TaxiMessageResponse back to a listener on the main thread. prepareRequest picks the base URL. It
 * is the configured host, or, in Ekstra mode with no active order, the first enabled alternate
 * host whose area contains the static locationLat/locationLon, with the host list and company
 * tariff refreshed over blocking HttpURLConnection calls. A fixed set of methods goes to the
 * Ekstra host instead, and a forced URL overrides both. execute runs this on a new thread and
 * enqueues an OkHttp call whose callback feeds parseResponse, while executeSynchronously does the
 * same on the calling thread and returns the result. parseResponse unwraps the "d" field by
 * message type and, after a transport failure, re-runs the message in a new task up to three
 * times, with the host list, tariff, current connection and last URL held in static fields shared
 * by all instances.
 */
package com.solteno;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.solteno.model.Model;
import com.solteno.requests.AddAnonymousAppUserLocallyForEkstra;
import com.solteno.requests.AddAppUserLocallyForEkstra;
import com.solteno.requests.GetActiveTargetsByDriverRequest;
import com.solteno.requests.GetActiveTargetsByVehicleRequest;
import com.solteno.requests.GetActiveVehiclesRequest;
import com.solteno.requests.GetCanceledTargetStatus;
import com.solteno.requests.GetData;
import com.solteno.requests.GetDefaultTariff;
import com.solteno.requests.GetDriverImage;
import com.solteno.requests.GetNearestAddress;
import com.solteno.requests.GetNearestAddressByName;
import com.solteno.requests.GetOrderHistory;
import com.solteno.requests.GetPanTokenForAuthenticatedMonriCardRequest;
import com.solteno.requests.GetRouteBetweenPoints;
import com.solteno.requests.GetWaitingTargets;
import com.solteno.requests.HandleWaitingTarget;
import com.solteno.requests.MobileAppTargetHasNoTaxi;
import com.solteno.requests.PayWithTaxiBlok;
import com.solteno.requests.TaxiMessage;
import com.solteno.requests.UpdateFirebaseInstanceId;
import com.solteno.requests.UserHasCompanyOrders;
import com.solteno.responses.AuthenticateAppUserResponse;
import com.solteno.responses.GenerateMonriPaymentCardPanTokenResponse;
import com.solteno.responses.GetGoogleGeocodedLocationResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AlternateHost;
import com.solteno.util.AppSettings;
import com.solteno.util.CompanyTariff;
import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Koristite ovaj task za slanje poruka na server
 */
public class SendMessageTask {
    private static final String TAG = "SendMessageTask";

    //region Podrska za fejl-over
    public static String currentConnection = "";
    /**
     * Last base URL built by prepareRequest, shared across all tasks; when a new one differs,
     * onAlternateHostChanged fires.
     */
    private static String oldURL = "";
    /**
     * Time of the last successful host-list fill; it starts at class load, so the five-minute age
     * check counts from then until the first fill.
     */
    private static long alternateHostFilledTime = System.currentTimeMillis();
    /**
     * Null until a fill succeeds, and set back to null by any failed fill, in which case the
     * lookup uses the configured host.
     */
    private static ArrayList<AlternateHost> alternateHosts = null;
    //endregion

    public static double locationLat;
    public static double locationLon;
    /**
     * Cached default tariff of the selected company; null forces a fetch on the next host lookup
     * and is also the state after a failed fetch.
     */
    private static CompanyTariff companyTariff = null;
    /**
     * Id of the last matched alternate host, sent as idCompany when fetching the tariff; it is not
     * reset when nothing matches, so it keeps the previous match.
     */
    private static int currentAlternateHostId = 0;

    /**
     * Interface for listening to the response
     */
    public interface OnTaxiServiceResponseListener {
        /**
         * Interface method called on Main/UI thread
         *
         * @param requestMessage Request que is sent to server
         * @param response Response from server
         */
        void onResponse(TaxiMessage requestMessage, TaxiMessageResponse response);
    }
    /**
     * Interface for listening to the Ekstra response
     */
    public interface OnTaxiServiceEkstraListener {
        /**
         * Called from the thread running prepareRequest, which for execute is a background thread,
         * not the main thread.
         */
        void onAlternateHostsFilled(ArrayList<AlternateHost> hosts);
        /**
         * Called only after a tariff fetch succeeds, on the same thread as the fetch.
         */
        void onPriceListUpdated(CompanyTariff tariff);
        /**
         * Called when the built base URL differs from the previous one, including the first
         * request after start, since oldURL begins empty.
         */
        void onAlternateHostChanged();
    }
    /**
     * Helper for checking request progress (connected, sent, response received, error)
     *
     * @see #mProgressListener
     */
    interface OnTaxiServiceProgressListener {
        /**
         * SERVICE_CONNECTED fires from prepareRequest; on a parse failure SERVICE_ERROR fires and
         * SERVICE_RESPONSE_RECEIVED still follows it.
         */
        int SERVICE_CONNECTED = 0;
        int SERVICE_MSG_SENT = 1;
        int SERVICE_RESPONSE_RECEIVED = 2;
        int SERVICE_ERROR = 3;

        /**
         * @param progress Progress
         */
        void onProgressChanged(int progress);
    }

    /**
     * Built lazily per task, so each task has its own client.
     */
    private OkHttpClient mClient = null;
    /**
     * Created once per task and reused; it reads mMessage at callback time, so one task carries
     * one message at a time.
     */
    private Callback mCallback = null;

    /**
     * Set in prepareRequest and stopped, or cancelled and then stopped, in parseResponse.
     */
    private String mTransactionId = null;

    private String forcedServiceUrl = null;
    /**
     * If true, the forced URL's host part is written into the shared currentConnection.
     */
    private boolean saveForcedServiceUrl;
    /**
     * Set by the OkHttp failure callback; makes parseResponse schedule a re-run instead of
     * delivering.
     */
    private boolean executionFailedDueToUnresolvedHost = false;
    /**
     * Re-runs already made for this message; retries stop once it reaches 3.
     */
    private int reRunTaskCount = 0;

    private TaxiMessage mMessage;
    private OnTaxiServiceResponseListener mResponseListener;
    private OnTaxiServiceProgressListener mProgressListener;
    private OnTaxiServiceEkstraListener mEkstraListener;
    private Context mContext;

    /**
     * Constructs Task with provided listener
     *
     * @param responseListener
     *            Listener which will be called when service responds
     */
    public SendMessageTask(OnTaxiServiceResponseListener responseListener, Context context)
    {
        this.mResponseListener = responseListener;
        this.mContext = context;
        saveForcedServiceUrl = false;
        try {
            // A response listener that also implements the Ekstra interface serves as both;
            // otherwise the cast throws ClassCastException, which is swallowed and leaves the
            // field null.
            this.mEkstraListener = (OnTaxiServiceEkstraListener) responseListener;
        } catch (Exception e) {
        }
    }

    /**
     * Used for re-runs so the attempt count carries over to the new task.
     */
    public SendMessageTask(OnTaxiServiceResponseListener responseListener, Context context, int reRunTaskCount) {
        this(responseListener, context);
        this.reRunTaskCount = reRunTaskCount;
    }
    public SendMessageTask(OnTaxiServiceResponseListener responseListener, Context context, String forcedServiceUrl, boolean saveForcedServiceUrl)
    {
        this(responseListener, context);
        this.forcedServiceUrl = forcedServiceUrl;
        this.saveForcedServiceUrl = saveForcedServiceUrl;
    }
    /**
     * The explicit Ekstra listener replaces whatever the cast in the base constructor set, and may
     * be null.
     */
    public SendMessageTask(OnTaxiServiceResponseListener responseListener, OnTaxiServiceEkstraListener ekstraListener, Context context) {
        this(responseListener, context);
        try {
            this.mEkstraListener = ekstraListener;
        } catch (Exception e) {
        }
    }

    /**
     * Returns a bare host without scheme or path. Without Ekstra mode it is the configured host.
     * With an order active it returns the shared currentConnection unchanged, so the host stays
     * fixed while the order lasts. Otherwise it may refresh hosts and the tariff, blocking on
     * network calls.
     */
    private String getServiceHostURLByLocation() {
        String hostUrl = AppSettings.getHost();

        if (!AppSettings.getEnableEkstraMode()) {
            currentConnection = hostUrl;
            return hostUrl;
        }

        if(Model.currentState == null || Model.currentState == Model.SessionState.WithoutOrder)
        {
            Location currentLocation = new Location("myCurrentLocation");
            currentLocation.setLatitude(locationLat);
            currentLocation.setLongitude(locationLon);

            if (alternateHosts == null || Model.alternateHosts == null ||
                    (System.currentTimeMillis() - alternateHostFilledTime) > (5 * 60 * 1000)) { //fillaj alternate hostove ako ih nema ili su stariji od 5 minuta
                fillAlternateHosts();
            }

            // One read of the shared list, so another task clearing it cannot null it between the
            // check and the loop. A published list is never changed, so it needs no copy.
            ArrayList<AlternateHost> hosts = alternateHosts;
            if (hosts == null) {
                currentConnection = hostUrl;
                return currentConnection;
            }

            // With zero or negative coordinates, or when no host matches, currentConnection keeps
            // whatever value it last had.
            if (locationLat > 0 && locationLon > 0) {
                // First match wins, so the server's list order decides between overlapping areas.
                for (AlternateHost companyHost : hosts) {
                    if( companyHost != null) {
                        if (companyHost.IsEnabled && companyHost.isLocationInRange(currentLocation)) {
                            currentConnection = companyHost.ConnectionUrl;
                            currentAlternateHostId = companyHost.IdAlternateHost;
                            break;
                        }
                    }
                }
            }

            // Fetches when no tariff is cached or the chosen host is not the configured one, so
            // with an alternate host it is fetched on every lookup; an empty currentConnection
            // also differs, so a first lookup without a match fetches with idCompany 0.
            if(companyTariff == null || !hostUrl.equalsIgnoreCase(currentConnection)) {
                fillCompanyTariff();
            }
        } else {
            // With an order active the earlier choice is returned as is, skipping the empty-string
            // fallback below.
            return currentConnection;
        }

        // Empty means no host has been chosen yet, so the configured host is used.
        if(currentConnection.equals("")) {
            currentConnection = hostUrl;
        }

        return currentConnection;
    }

    /**
     * Blocking POST with no body to the Ekstra host, with 5 s connect and read timeouts. Only a
     * 200 reply whose JSON object holds array "d" replaces the list; any other status or error
     * sets it to null and leaves the fill time unchanged, so the next lookup tries again.
     */
    private void fillAlternateHosts() {
        Log.d(TAG, "fillAlternateHosts");
        HttpURLConnection conn = null;
        InputStream inputStream;
        String alternateConnectionsURL = "https://" + AppSettings.getEkstraWsHost() + "/NetCabAppServer.asmx/" + "GetAlternateConnections";
        try{
            URL url = new URL(alternateConnectionsURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json; charset=utf-8");
            conn.connect();

            // Receive the response from the server
            if(conn.getResponseCode() == 200) {
                inputStream = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null)
                {
                    sb.append(line).append("\n");
                }
                String strRes = sb.toString();

                JSONObject responseJSON = new JSONObject(strRes);
                JSONArray responseArray = responseJSON.getJSONArray("d");

                // The list is rebuilt from scratch and published only when full, so other tasks
                // never see it partial. An exception partway through leaves it null via the catch.
                ArrayList<AlternateHost> hosts = new ArrayList<>();
                for(int j = 0; j < responseArray.length(); j++){
                    hosts.add(new AlternateHost(responseArray.getJSONObject(j)));
                }
                alternateHosts = hosts;

                // The listener receives the same list instance that was just published.
                if(mEkstraListener != null) {
                    mEkstraListener.onAlternateHostsFilled(hosts);
                }
                // Stamped only on success, which keeps failed fills retrying on every lookup.
                alternateHostFilledTime = System.currentTimeMillis();
            } else {
                alternateHosts = null;
            }
        } catch (Exception e) {
            alternateHosts = null;
            Log.e("err", "fillAlternateHosts", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Blocking POST of the current host id to the Ekstra host, reading the "d" object into a
     * CompanyTariff. The status code is not checked: a 4xx or 5xx reply makes getInputStream
     * throw, which lands in the catch and clears the tariff.
     */
    private void fillCompanyTariff() {
        String getCompanyDefaultTariffUrl = "https://" + AppSettings.getEkstraWsHost() + "/NetCabAppServer.asmx/" + "GetCompanyDefaultTariff";

        HttpURLConnection conn = null;
        try{
            URL url = new URL(getCompanyDefaultTariffUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-type", "application/json; charset=utf-8");

            JSONObject jsonObject = new JSONObject();
            // Example: with host id 7 matched, the body is {"idCompany":7}.
            jsonObject.put("idCompany", currentAlternateHostId);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonObject.toString());
            writer.flush();
            writer.close();
            os.close();

            // The 8-character buffer only changes read chunking, not the text read.
            BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"),8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
            String strRes = sb.toString();

            JSONObject responseJSON = new JSONObject(strRes);
            JSONObject responseObject = responseJSON.getJSONObject("d");

            companyTariff = new CompanyTariff(responseObject);

            if(mEkstraListener != null) {
                mEkstraListener.onPriceListUpdated(companyTariff);
            }
        } catch (Exception e) {
            companyTariff = null;
            Log.e("err", "fillCompanyTariff", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sets progress listener
     *
     * @param progressListener
     */
    void setProgressListener(OnTaxiServiceProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    private OkHttpClient getHttpClient() {
        if(this.mClient == null){
            HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
            logInterceptor.level(HttpLoggingInterceptor.Level.BODY);
            // Proxy.NO_PROXY makes calls go direct even when a system proxy is configured.
            this.mClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .proxy(Proxy.NO_PROXY)
                    .build();
        }
        return this.mClient;
    }

    private Callback getCallback(){
        if(this.mCallback == null) {
            // Runs on an OkHttp worker thread, which is why parseResponse posts delivery to the
            // main looper.
            this.mCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Any IOException lands here, such as timeouts or refused connections, not
                    // only lookup failures, and each one leads to a re-run.
                    executionFailedDueToUnresolvedHost = true;
                    try {
                        // A null response still produces an empty result and goes through retry or
                        // delivery; parseResponse only throws while reading a body, so nothing is
                        // lost by ignoring it.
                        parseResponse(null);
                    } catch (IOException ignored) {
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    parseResponse(response);
                }
            };
        }
        return this.mCallback;
    }

    /**
     * Starts from the message's empty result, reads a 200 body, unwraps it by message type, then
     * either schedules a re-run and returns null or posts the result to the listener. Errors are
     * not thrown: a missing or bad body marks the empty result through setResponse.
     */
    private TaxiMessageResponse parseResponse(Response response) throws IOException{
        TaxiMessageResponse result;

        // Setup empty response object
        result = mMessage.parseResponseFromJson(null);
        StringBuilder sb = new StringBuilder();

        // Process data from service
        if (response != null && response.code() == 200 && response.body() != null) {
            // string() reads the whole body and closes it.
            sb.append(response.body().string());
        } else if (response != null) {
            // A non-200 reply is not read, so it is closed here to release its connection.
            response.close();
        }

        try {
            // An empty buffer, from a failure or non-200 reply, throws here and takes the error
            // path.
            JSONObject jObject = new JSONObject(sb.toString()); // json
            // Special handling for array type responses
            if (mMessage instanceof GetData
                    || mMessage instanceof GetRouteBetweenPoints
                    || mMessage instanceof GetNearestAddressByName
                    || mMessage instanceof GetNearestAddress
                    || mMessage instanceof GetOrderHistory
                    || mMessage instanceof GetActiveVehiclesRequest
                    || mMessage instanceof GetActiveTargetsByVehicleRequest
                    || mMessage instanceof GetActiveTargetsByDriverRequest
                    || mMessage instanceof GetWaitingTargets) {
                // For these message types "d" must be an array.
                JSONArray responseArray = jObject.getJSONArray("d");
                result = mMessage.parseResponseFromJsonArray(responseArray);
            } else if (mMessage instanceof GetDefaultTariff
                    || mMessage instanceof UserHasCompanyOrders
                    || mMessage instanceof MobileAppTargetHasNoTaxi
                    || mMessage instanceof GetDriverImage
                    || mMessage instanceof UpdateFirebaseInstanceId
                    || mMessage instanceof GetCanceledTargetStatus
                    || mMessage instanceof HandleWaitingTarget
                    || mMessage instanceof PayWithTaxiBlok
                    || mMessage instanceof GenerateMonriPaymentCardPanTokenResponse
                    || mMessage instanceof GetPanTokenForAuthenticatedMonriCardRequest
                    || mMessage instanceof AuthenticateAppUserResponse
                    || mMessage instanceof GetGoogleGeocodedLocationResponse) {
                // These are parsed from the whole reply object rather than its "d" field.
                result = mMessage.parseResponseFromJson(jObject);
            } else {
                // For all other messages that do not use array responses
                JSONObject responseObject = jObject.getJSONObject("d");
                result = mMessage.parseResponseFromJson(responseObject);
            }

        } catch (Exception e) {
            Log.d(TAG, "SERVICE_ERROR");
            e.printStackTrace();
            if(result != null) {
                // result is still the empty object here, because each assignment in the try is its
                // last step.
                result.setResponse(3);
            }
            if (mProgressListener != null){
                mProgressListener.onProgressChanged(OnTaxiServiceProgressListener.SERVICE_ERROR);
            }
            HashMap<String, Object> transactionDetails = new HashMap<>();
            transactionDetails.put("Exception Message", e.getMessage());
            transactionDetails.put("Exception Stack trace", e.getStackTrace());
            // The id is cancelled here and still passed to transactionStop below.
            Mint.transactionCancel(mTransactionId, "SERVICE_ERROR", transactionDetails);
        }

        if(mProgressListener != null) {
            // Fires on success and on failure alike.
            mProgressListener.onProgressChanged(OnTaxiServiceProgressListener.SERVICE_RESPONSE_RECEIVED);
        }
        Mint.transactionStop(mTransactionId);

        // These two message types report 0 whatever the server sent, even after a parse failure.
        if(mMessage instanceof AddAppUserLocallyForEkstra && result != null) {
            result.setResponse(0);
        }
        if(mMessage instanceof AddAnonymousAppUserLocallyForEkstra && result != null) {
            result.setResponse(0);
        }
        // Example: the first task starts at 0, so failures produce re-runs with counts 1, 2 and 3,
        // and the task at 3 delivers its result instead, giving four attempts in total.
        if(executionFailedDueToUnresolvedHost && reRunTaskCount < 3) {
            reRunTaskCount++;
            // Posted to the main looper: the OkHttp callback thread has none of its own.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Log.d(TAG, "executing " + mMessage.getType(true) + " for the " + (reRunTaskCount + 1) + ". time");
                // The new task gets only the response listener, context and count, and builds its
                // URL again through prepareRequest without a forced URL.
                new SendMessageTask(mResponseListener, mContext, reRunTaskCount).execute(mMessage);
            }, 500);
            // The listener is not called for this attempt; only the final attempt reports.
            return null;
        }

        if (mResponseListener != null) {
            // Copied to an effectively final local so the lambda can capture it.
            TaxiMessageResponse deliveredResult = result;
            new Handler(Looper.getMainLooper()).post(() -> mResponseListener.onResponse(mMessage, deliveredResult));
        }
        return result;
    }

    /**
     * Builds the base URL ending in the service path and records the message and the Mint
     * transaction; callers append the method name. It must run before the request body is built,
     * since mMessage is set here.
     */
    private String prepareRequest(TaxiMessage message) {

        Log.d(TAG, "started fetching data");
        String serviceHostUrl = "https://" + getServiceHostURLByLocation() + "/NetCabAppServer.asmx/";
        // oldURL is shared, so a switch made by any task is compared against by the next one.
        if(!oldURL.equals(serviceHostUrl))
        {
            try {
                Log.d(TAG, "Switching to " + serviceHostUrl);
                if(mEkstraListener != null) {
                    mEkstraListener.onAlternateHostChanged();
                }
            } catch(Exception e){e.printStackTrace();}
        }
        oldURL = serviceHostUrl;
        mMessage = message;

        // Start a transaction server request atempt
        mTransactionId = Mint.transactionStart(mMessage.getType(true));

        if (AppSettings.getEnableEkstraMode()) {
            String messageType = mMessage.getType(true);
            List<String> ekstraWsMethods = new ArrayList<>();
            ekstraWsMethods.add("Login");
            ekstraWsMethods.add("LogOff");
            ekstraWsMethods.add("Register");
            ekstraWsMethods.add("UpdateUserStatus");
            ekstraWsMethods.add("ResendValidation");
            ekstraWsMethods.add("ResetPassword");
            ekstraWsMethods.add("AddAnonymousAppUserLocallyForEkstra");
            ekstraWsMethods.add("AuthenticateAppUser");
            ekstraWsMethods.add("GetGoogleGeocodedLocation");
            ekstraWsMethods.add("GenerateMonriPaymentCardPanToken");
            ekstraWsMethods.add("GetPanTokenForAuthenticatedMonriCard");
            ekstraWsMethods.add("GetAppPromotion");
            if (ekstraWsMethods.contains(messageType)) {
                serviceHostUrl = "https://" + AppSettings.getEkstraWsHost() + "/NetCabAppServer.asmx/";
            }
        }
        // A forced URL wins over both choices above.
        if(forcedServiceUrl != null) {
            if(saveForcedServiceUrl) {
                currentConnection = forcedServiceUrl.replace("https://", "").replace("/NetCabAppServer.asmx/", "");
            }
            serviceHostUrl = forcedServiceUrl;
        }
        // Notify progress state
        if(mProgressListener != null) {
            mProgressListener.onProgressChanged(OnTaxiServiceProgressListener.SERVICE_CONNECTED);
        }
        return serviceHostUrl;
    }

    /**
     * Starts running task for the given message; the executor is not used
     * <p />
     * Response is given to {@link OnTaxiServiceResponseListener#onResponse(TaxiMessage, TaxiMessageResponse)}
     * 
     * @param params message to send
     */
    public void executeOnExecutor(Executor executor, TaxiMessage params) {
        // Each call starts its own thread through execute, so the executor has no effect.
        this.execute(params);
    }

    /**
     * Returns at once; prepareRequest runs on the new thread because host selection may block on
     * the network. A URL without an http or https scheme is dropped, and a JSON error while
     * building the body is only logged, so in both cases the listener is never called.
     */
    public void execute(TaxiMessage msg){
        new Thread(() -> {
            String serviceHostUrl = prepareRequest(msg);

            if (serviceHostUrl.startsWith("http://") || serviceHostUrl.startsWith("https://")) {
                /**
                 * calling the api with OKHttp
                 */
                try {
                    // OkHttp 3 order: media type first, then content.
                    final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mMessage.toJson());
                    Request postRequest = new Request.Builder()
                            .url(serviceHostUrl + mMessage.getType(true))
                            .post(requestBody)
                            .build();

                    // The reply arrives later through getCallback on an OkHttp thread.
                    getHttpClient().newCall(postRequest).enqueue(getCallback());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread for host selection and the call, so it cannot run on the Android
     * main thread. Returns the parsed result, which is also posted to the listener, or null on any
     * exception; a transport failure here throws instead of reaching the callback, so no re-run is
     * made.
     */
    public TaxiMessageResponse executeSynchronously(TaxiMessage msg) {
        String serviceHostUrl = prepareRequest(msg);

        try {
            final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), mMessage.toJson());
            Request postRequest = new Request.Builder()
                    .url(serviceHostUrl + mMessage.getType(true))
                    .post(requestBody)
                    .build();

            return parseResponse(getHttpClient().newCall(postRequest).execute());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
