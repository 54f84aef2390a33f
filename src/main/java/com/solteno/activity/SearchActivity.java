/*
 * Address search screen that reads the caller's coordinates and flags from the launching intent,
 * shows a SearchView above a RecyclerView of suggestions, and sends each query either to the HERE
 * SDK or to the app's own address service, chosen by AppSettings. Service replies come back
 * through onResponse; when they hold no streets and Google search is on, a Google Places
 * autocomplete request is downloaded and then parsed on background tasks before it fills the list.
 * Picking a suggestion puts the street, its coordinates and display flags into an Intent, sets
 * that as the activity result and finishes. The shared counters sentSearchRequest and thisRequest
 * decide whether a reply is still the newest one and may be shown.
 */
package com.solteno.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.here.sdk.search.Place;
import com.here.sdk.search.SearchCallback;
import com.here.sdk.search.SearchError;
import com.solteno.ConnectionDetector;
import com.solteno.MainActivity;
import com.solteno.PlaceJSONParser;
import com.solteno.SendMessageTask;
import com.solteno.dialogs.HapticDialog;
import com.solteno.itemadapter.AddressSuggestionArrayAdapter;
import com.solteno.requests.GetNearestAddressByName;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetNearestAddressByNameResponseArray;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.ui.CustomActionBar;
import com.solteno.util.AppSettings;
import com.solteno.util.HereSearch;
import com.netinformatika.netcab.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements the SendMessageTask listener so replies to the address requests sent from
 * getAddressByString arrive in onResponse.
 */
public class SearchActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    private static final String TAG = "SearchActivity";

    EditText addressInput;
    RecyclerView listview;
    SearchView searchView;
    ProgressBar progressBar;

    /**
     * Picks how a chosen suggestion is returned: true reuses the launching intent, false builds a
     * new MainActivity intent.
     */
    private Boolean is_destination_address;
    /**
     * Copied from the "maintosearch" extra into the "loginactive" result extra.
     */
    private Boolean loginBoolForSearch;

    /**
     * getDouble yields 0.0 when the extra is absent, and startHereSearch treats a zero coordinate
     * as no location.
     */
    Double latitude;
    Double longitude;

    /**
     * sentSearchRequest counts service requests actually sent and thisRequest counts replies
     * received; a reply is shown only when the two are equal.
     */
    int sentSearchRequest=0;
    int thisRequest=0;

    /**
     * Holds the pending delayed service request so a newer keystroke can cancel it before it runs.
     */
    private Handler autocompleteHandler;
    private Runnable autocompleteRunnable;

    LinearLayout llSearchActivityLayout;

    private HereSearch hereSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, because getExtras() returns null when there are
        // none and this line would then throw.
        loginBoolForSearch = getIntent().getExtras().getBoolean("maintosearch");
        is_destination_address = getIntent().getExtras().getBoolean("is_destination_address");
        latitude = getIntent().getExtras().getDouble("myLocationInsertLat");
        longitude = getIntent().getExtras().getDouble("myLocationInsertLon");

        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        CustomActionBar customActionBar = new CustomActionBar(this, toolbar);
        customActionBar.build(true);

        llSearchActivityLayout = findViewById(R.id.llSearchActivityLayout);
        ViewTreeObserver vto = llSearchActivityLayout.getViewTreeObserver();
        // A global layout listener fires on every layout pass, so hideSystemUIWithDelay is called
        // again each time the layout changes, not only once.
        vto.addOnGlobalLayoutListener(() -> {
            hideSystemUIWithDelay();
        });

        searchView = findViewById(R.id.searchview);
        listview = findViewById(R.id.listView1);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        listview.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                listview.getContext(),
                linearLayoutManager.getOrientation()
        );
        listview.addItemDecoration(dividerItemDecoration);

        progressBar = findViewById(R.id.progressBar);

        // Bound to the main looper so the delayed runnable runs on the UI thread and can touch the
        // progress bar and dialogs.
        autocompleteHandler = new Handler(Looper.getMainLooper());

        // Submit and text change both pass debounce true, so a query shorter than the chosen
        // path's minimum length is dropped.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                executeAutocomplete(query, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                executeAutocomplete(query, true);
                return true;
            }
        });

        searchView.setOnClickListener(x -> {
            searchView.onActionViewExpanded();
        });

        // Fires the click listener above so the search field opens expanded without the user
        // tapping it.
        searchView.callOnClick();

        // Registers this activity's searchable info so system search intents reach onNewIntent as
        // ACTION_SEARCH.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if(null!=searchManager ){
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        hereSearch = new HereSearch(this);
        // debounce false skips the length checks, so an empty query is searched once at start:
        // HERE around the given coordinates, or a delayed service request.
        executeAutocomplete("", false);

    }

    private void executeAutocomplete(String query, boolean debounce) {
        if(AppSettings.hereApiEnabled())
            startHereSearch(query, debounce);
        else
            startSearchFromService(query, debounce);
    }

    private void startHereSearch(String inputText, boolean debounce) {
        // With debounce true, "ab" returns here while "abc" is searched; this path has no delay,
        // so each change of three or more characters sends a HERE request.
        if(inputText.length()<3 && debounce)
            return;
        if(latitude == null || latitude == 0 || longitude == null || longitude == 0)
            return;

        // Rebuilds the helper if it has been cleared, so the search call below always has an
        // instance.
        if(hereSearch == null)
            hereSearch = new HereSearch(this);
        hereSearch.getSearchResults(inputText, latitude, longitude, hereSearchCallback);
    }

    private void startSearchFromService(String inputText, boolean debounce) {
        // The service path needs five characters: "Main" is dropped, "Main " is sent.
        if(inputText.length()<5 && debounce)
            return;

        // Cancelling the earlier runnable means only the text present 300 ms after the last change
        // is sent to the service.
        autocompleteHandler.removeCallbacks(autocompleteRunnable);
        autocompleteRunnable = () -> {
            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
            Boolean isInternetPresent = cd.isConnectingToInternet();
            if (isInternetPresent) {
                // Incremented only when a request really goes out, so an offline attempt does not
                // shift the reply matching in onResponse.
                sentSearchRequest++;
                getAddressByString(inputText);
            }
            else
            {
                // With no connection a dialog is shown instead and no request is sent.
                showAlertDialog(getResources().getString(R.string.dialog_connectivity_error_title),
                        getResources().getString(R.string.dialog_connectivity_error));
            }
        };

        autocompleteHandler.postDelayed(autocompleteRunnable, 300);
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        // Drops a still-pending search so it cannot run after the activity is destroyed.
        autocompleteHandler.removeCallbacks(autocompleteRunnable);
        super.onDestroy();
    }

    //Googlemaps search
    private class ParserTask extends AsyncTask<String,Integer,List<HashMap<String,String>>> {
        JSONObject jObject;
        @Override
        protected List<HashMap<String, String>> doInBackground(String... jsonData) {
            List<HashMap<String, String>> places = null;
            PlaceJSONParser placeJsonParser = new PlaceJSONParser();
            try {
                jObject = new JSONObject(jsonData[0]);
                places = placeJsonParser.parse(jObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return places;
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            // The click listener receives street, house number and city part, but only the street
            // is used, both as the search term and as the text to geocode.
            AddressSuggestionArrayAdapter adapter = new AddressSuggestionArrayAdapter(getBaseContext(),
                    result, (int index, String street, String houseNumber, String cityPart) -> {

                Intent intent;
                // Reusing the launching intent sends the caller's own extras back together with
                // the keys added here.
                if (is_destination_address) {
                    intent = getIntent();
                    intent.putExtra("searchterm", street);
                    intent.putExtra("showSearchedAddress", true);
                    intent.putExtra("dontRefreshAfterScroll", true);
                    if (loginBoolForSearch)
                        intent.putExtra("loginactive", true);
                    else
                        intent.putExtra("loginactive", false);

                    Geocoder coder = new Geocoder(getBaseContext());
                    try {
                        // Asks Geocoder for at most one match; with no match or an IOException the
                        // result carries no searchLat or searchLon.
                        List<Address> address = coder.getFromLocationName(street, 1);
                        if (address.size() > 0) {
                            double destinationLat = address.get(0).getLatitude();
                            double destinationLon = address.get(0).getLongitude();
                            intent.putExtra("searchLat", destinationLat);
                            intent.putExtra("searchLon", destinationLon);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("searchterm", street);
                    intent.putExtra("showSearchedAddress", true);
                    intent.putExtra("dontRefreshAfterScroll", true);
                    if (loginBoolForSearch)
                        intent.putExtra("loginactive", true);
                    else
                        intent.putExtra("loginactive", false);
                    Geocoder coder = new Geocoder(getBaseContext());
                    try {
                        List<Address> address = coder.getFromLocationName(street, 1);
                        if (address.size() > 0) {
                            double destinationLat = address.get(0).getLatitude();
                            double destinationLon = address.get(0).getLongitude();
                            intent.putExtra("searchLat", destinationLat);
                            intent.putExtra("searchLon", destinationLon);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // getParent() is non-null when this activity is embedded in a parent activity, and
                // then the result is set on that parent instead.
                if (getParent() == null) {
                    setResult(RESULT_OK, intent);
                } else {
                    getParent().setResult(RESULT_OK, intent);
                }
                finish();
            });
            listview.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the whole response body line by line and joins the lines without separators; any
     * failure inside the try is logged and an empty string is returned, while the stream and
     * connection are still closed in finally.
     */
    private String downloadUrl(String strUrl) throws IOException{
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuilder sb  = new StringBuilder();
            String line = "";
            while( ( line = br.readLine())  != null){
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if (iStream != null)
                iStream.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return data;
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        // Counts every reply, including null ones, so the match below stays aligned with the
        // number of requests sent.
        thisRequest+=1;
        Log.d(TAG, "RESPONSE: thisRequest:"+ thisRequest +", sentSearchRequest: "+ sentSearchRequest );
        // Example: three quick queries make sentSearchRequest 3; the first two replies raise
        // thisRequest to 1 and 2 and are ignored, and the third matches and is shown.
        if (thisRequest == sentSearchRequest && response != null) {
            GetNearestAddressByNameResponseArray getNearestAddressByNameResponse = (GetNearestAddressByNameResponseArray) response;
            // The reply is cast to the address array type; an empty street array with Google
            // search enabled falls back to Google using the request's original address text.
            if (getNearestAddressByNameResponse.getStreet().length == 0 && AppSettings.getUseGoogleSearch()) {
                PlacesTaskGoogle pg = new PlacesTaskGoogle();
                pg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[]{((GetNearestAddressByName) request).getAddress()});
            } else {
                // Otherwise the service results are shown as they are, even when the list is
                // empty.
                listview.setAdapter(updateAddressSuggestions(getNearestAddressByNameResponse));
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds an adapter whose click listener parses the latitude and longitude strings with
     * Double.parseDouble, so a non-numeric value throws there; the destination branch returns the
     * launching intent with its existing extras, while the other branch adds loginactive and
     * always sets the result on this activity itself.
     */
    private AddressSuggestionArrayAdapter updateAddressSuggestions(GetNearestAddressByNameResponseArray
                                                                           getNearestAddressByNameResponse) {
        return new AddressSuggestionArrayAdapter(getBaseContext(),
                getNearestAddressByNameResponse, (int index, String street, String latitude, String longitude) -> {

            Intent intent;
            if (is_destination_address) {
                intent = getIntent();
                intent.putExtra("searchterm", street);
                intent.putExtra("searchLat", Double.parseDouble(latitude));
                intent.putExtra("searchLon", Double.parseDouble(longitude));
                intent.putExtra("showSearchedAddress", true);
                intent.putExtra("dontRefreshAfterScroll", true);
                if (getParent() == null) {
                    setResult(RESULT_OK, intent);
                } else {
                    getParent().setResult(RESULT_OK, intent);
                }
                finish();
            } else {
                intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("searchterm", street);
                intent.putExtra("searchLat", Double.parseDouble(latitude));
                intent.putExtra("searchLon", Double.parseDouble(longitude));
                intent.putExtra("showSearchedAddress", true);
                intent.putExtra("dontRefreshAfterScroll", true);
                if (loginBoolForSearch)
                    intent.putExtra("loginactive", true);
                else
                    intent.putExtra("loginactive", false);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Shows the progress bar and sends the address request on the thread pool, passing this
     * activity, which implements the reply listener.
     */
    private void getAddressByString(String address) {
        progressBar.setVisibility(View.VISIBLE);
        SendMessageTask st = new SendMessageTask(SearchActivity.this,
                getApplicationContext());
        GetNearestAddressByName getNearestAddressByName = new GetNearestAddressByName();
        getNearestAddressByName.setAddress(address);
        st.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getNearestAddressByName);
    }

    private class PlacesTaskGoogle extends AsyncTask<String, Void, String> {
        /**
         * Captures sentSearchRequest when the task is created; if another service request goes out
         * before the download ends, onPostExecute discards the Google result.
         */
        int thisRequest;

        PlacesTaskGoogle() {
            this.thisRequest = sentSearchRequest;
        }

        @Override
        protected String doInBackground(String... place) {
            String data = "";
            try {
                Log.d("SearchActivityRevGeo", "SearchActivity: GoogleMaps");
                String key = AppSettings.getGoogleMapsApiKey();
                String input="";
                try {
                    // If encoding fails, input stays empty and the request is sent with no input
                    // parameter.
                    input = "input=" + URLEncoder.encode(place[0], "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The search is centred on the default coordinates from AppSettings, not on the
                // latitude and longitude passed in the intent.
                String location = "location="+ AppSettings.getDefaultLat()+","+
                        AppSettings.getDefaultLon();
                String radius = "radius="+ AppSettings.getGoogleSearchRadius();
                // Results are requested in the device's current language.
                String language = "language=" + Locale.getDefault().getLanguage(); //detect locale

                String strictbounds = "strictbounds";
                // strictbounds is sent as a bare flag to keep the results inside the given radius.
                String parameters = input + "&&rankby=distance&" + location + "&" + radius +"&"+language+"&" + strictbounds + "&key=" + key;

                String output = "json";

                // The host comes from AppSettings, and the output format segment asks for JSON.
                String url = "https://" + AppSettings.getGooglePlacesHost() + "/maps/api/place/autocomplete/" + output + "?" + parameters;

                // log the request without the API key
                Log.d(TAG, url.substring(0, url.lastIndexOf("&key=")));

                try {
                    // Runs on the background thread; a failure is logged and data stays empty.
                    data = downloadUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only a task created for the newest service request may go on to parse and show its
            // result.
            if (thisRequest == sentSearchRequest && result != null) {
                ParserTask parserTask = new ParserTask();
                // Parsing also runs on the thread pool, and ParserTask.onPostExecute then fills
                // the list on the UI thread.
                parserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{result});
            }
        }
    }

    public void showAlertDialog(String title, String message) {
        HapticDialog hd = new HapticDialog(this);
        // A single confirm button whose callback does nothing, so tapping it only closes the
        // dialog.
        hd.showHapticDialog(title, message,
                HapticDialog.HapticDialogButtonType.Confirm,
                (dialog, dialogType, arguments) -> {

                },
                HapticDialog.HapticDialogType.DoNothing);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity is finished first, and the key event is still passed to the superclass
        // afterwards.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackKeyPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBackKeyPressed() {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only ACTION_SEARCH intents are handled; setQuery with submit false changes the text,
        // which fires onQueryTextChange and so runs the autocomplete.
        if(Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            //get the search query
            String query = intent.getStringExtra(SearchManager.QUERY);
            //set the query text on the search view
            if(null!=query && !query.equals(""))
                searchView.setQuery(query, false);
        }
    }

    /**
     * A search error is only logged, and the list is still converted; any exception while
     * converting or logging is caught and logged, and the list is replaced only if the conversion
     * succeeds.
     */
    private final SearchCallback hereSearchCallback = new SearchCallback() {
        @Override
        public void onSearchCompleted(SearchError searchError, List<Place> list) {
            if(searchError != null)
                Log.d(TAG, "onSearchCompleted: Failed searching Here locations");

            try{
                GetNearestAddressByNameResponseArray addressSearchResults = new GetNearestAddressByNameResponseArray();
                addressSearchResults.fromHereResults(list);

                listview.setAdapter(updateAddressSuggestions(addressSearchResults));
                progressBar.setVisibility(View.GONE);

                // Logging runs after the list is already set, so a place without an address or
                // details that throws here leaves the new list in place.
                for (Place place : list) {
                    Log.d("HereResult", place.getTitle());
                    Log.d("HereResult", place.getAddress().addressText);
                    Log.d("HereResult", place.getDetails().categories.toString());
                    Log.d("HereResult", place.getTitle());
                    Log.d("HereResult", place.toString());
                }
            }
            catch (Exception e) {
                Log.d(TAG, "onSearchCompleted: "+e.getLocalizedMessage());
            }
        }
    };

}
