/*
 * Turns a coordinate into an address string and reports it through IGetLocationByCoordinates. The
 * public entry points send a Google geocode request or a nearest-address request through
 * SendMessageTask on the thread-pool executor, and the reply comes back to this object in
 * onResponse. When a Google geocode reply has no usable address, the same point is retried as a
 * nearest-address request. onResponse ends in onLocationFound, onNoLocation or that retry. The
 * private helpers resolve addresses on the device, through the Android Geocoder or the Google Maps
 * geocoding web API over HTTP. They share the address field with onResponse.
 */
package com.solteno;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.solteno.requests.GetGoogleGeocodedLocationRequest;
import com.solteno.requests.GetNearestAddress;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetGoogleGeocodedLocationResponse;
import com.solteno.responses.GetNearestAddressResponseArray;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;
import com.netinformatika.netcab.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLocationByCoordinates implements SendMessageTask.OnTaxiServiceResponseListener {
    private final Context context;
    private static String TAG = "GetLocationByCoords";
    private List<Address> addresses;
    /**
     * Passed to every SendMessageTask this object creates.
     */
    private SendMessageTask.OnTaxiServiceEkstraListener mEkstraListener;
    private IGetLocationByCoordinates callback;
    private String address;
    private double latitude;
    private double longitude;

    public GetLocationByCoordinates(Context context,
                                    SendMessageTask.OnTaxiServiceEkstraListener ekstraListener, IGetLocationByCoordinates callback) {
        this.context = context;
        this.mEkstraListener = ekstraListener;
        this.callback = callback;
    }

    /**
     * Returns null when Android search is turned off in AppSettings. Otherwise it builds an
     * address from the first Geocoder match and throws when that match lacks a street or
     * house-level name.
     */
    private String androidAddress(Location location) throws Exception {
        if (!AppSettings.getUseAndroidSearch())
            return null;

        address = null;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        // getFromLocation blocks while the platform geocoder resolves the point, and it asks for
        // at most one match.
        addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        if (addresses.size() > 0) {
            String featureName = addresses.get(0).getFeatureName();
            String thoroughfare = addresses.get(0).getThoroughfare();
            String postalCode = addresses.get(0).getPostalCode();
            String city = addresses.get(0).getLocality();
            // For example, thoroughfare "Main Street" and featureName "main street" throw here, as
            // does any null or empty one of the two.
            if (featureName == null || thoroughfare == null || featureName.isEmpty() || thoroughfare.isEmpty() || featureName.equalsIgnoreCase(thoroughfare))
                throw new Exception("Geocoder not specific enough");

            Log.d(TAG, "GetLocationByCoordinates: Geocoder");
            // Since equal names were rejected above, the choice here rests on tryParse.
            // Thoroughfare "Main Street", feature "12", postal "10000", city "Town" gives "Main
            // Street 12, 10000 Town". A numeric thoroughfare such as "7" gives "12, 10000 Town".
            if (!featureName.equalsIgnoreCase(thoroughfare) && !tryParse(thoroughfare)) {
                address = thoroughfare + " " + featureName + ", " + postalCode + " " + city;
            } else {
                address = featureName + ", " + postalCode + " " + city;
            }
        } else {
            throw new Exception("Geocoder returned no addresses");
        }
        return address;
    }

    @SuppressWarnings("deprecation")
    private String reverseGeocodeUsingGoogleMap(Location location) {

        try {
            Log.d(TAG, "GetLocationByCoordinates: GoogleMaps");
            String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.getLatitude() + ","
                    + location.getLongitude() + "&sensor=false";
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 5 seconds, and either timeout lands in the
            // catch below.
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            JSONObject jsonObj = new JSONObject(sb.toString());
            String status = jsonObj.getString("status");
            // Only an "OK" status is parsed; any other status takes the branch below.
            if ("OK".equalsIgnoreCase(status)) {
                JSONArray results = (JSONArray) jsonObj.get("results");
                // Only the first result is considered.
                JSONObject zero = results.getJSONObject(0);
                if (zero.has("formatted_address") && zero.has("types")) {
                    // types is a JSON array read back as text, so the checks match
                    // "street_address" or "route" anywhere in that list.
                    if (zero.getString("types").contains("street_address") || zero.getString("types").contains("route")) {
                        address = zero.getString("formatted_address");
                        // Everything from the last comma on is dropped, so "Main St 1, 10000 Town,
                        // Country" becomes "Main St 1, 10000 Town". If there is no comma,
                        // substring throws and the method returns null.
                        address = address.substring(0, address.lastIndexOf(","));
                    }
                }
                // address is a field, so a value left over from an earlier lookup can pass this
                // check.
                if (address == null || address.isEmpty()) {
                    if (AppSettings.getUseAndroidSearch()) {
                        address = context.getResources().getString(R.string.no_address_found);
                    } else {
                        return androidAddress(location);
                    }
                }
                return address;

            } else {
                if (AppSettings.getUseAndroidSearch()) {
                    address = context.getResources().getString(R.string.no_address_found);
                    return address;
                } else {
                    return androidAddress(location);
                }
            }
        } catch (Exception ex) {
            // Network, JSON and geocoder failures all end here and give null.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * True only for text that Integer.parseInt accepts, such as "12" or "-3". It is false for
     * "12a", for values beyond the int range and for null.
     */
    private boolean tryParse(String other) {
        try {
            Integer.parseInt(other);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void getLocationByCoordinate(Location location) {
        // Each call makes a new task; the result arrives later in onResponse.
        SendMessageTask sendMessageTask = new SendMessageTask(this, mEkstraListener, context);
        GetNearestAddress getNearestAddress = new GetNearestAddress();
        getNearestAddress.setLat(location.getLatitude());
        getNearestAddress.setLon(location.getLongitude());
        // The thread-pool executor lets several lookups run at once instead of queuing on the
        // serial default executor.
        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getNearestAddress);
    }
    public void getGoogleLocationByCoordinate(Location location) {
        SendMessageTask sendMessageTask = new SendMessageTask(this, mEkstraListener, context);
        GetGoogleGeocodedLocationRequest request = new GetGoogleGeocodedLocationRequest();
        request.setLatitude(location.getLatitude());
        request.setLongitude(location.getLongitude());
        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    public void getLocationByFallbackRequest(TaxiMessage request) {
        if (request instanceof GetGoogleGeocodedLocationRequest) {
            // Both coordinates must be strictly positive. A request at 45.8, 15.9 is retried as a
            // nearest-address lookup, while one at -33.9, 151.2 or with a zero coordinate gets
            // onNoLocation.
            if (((GetGoogleGeocodedLocationRequest)request).getLatitude() > 0d && ((GetGoogleGeocodedLocationRequest)request).getLongitude() > 0d) {
                Location l = new Location("GeocodeLocation");
                l.setLatitude(((GetGoogleGeocodedLocationRequest)request).getLatitude());
                l.setLongitude(((GetGoogleGeocodedLocationRequest)request).getLongitude());
                getLocationByCoordinate(l);
            }
            else callback.onNoLocation();
        }else callback.onNoLocation();
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        Log.d(TAG, "getLocationByCoordinate onPostExecute()");
        try {
            if (response instanceof GetGoogleGeocodedLocationResponse) {
                address = ((GetGoogleGeocodedLocationResponse) response).getAddress();
                latitude = ((GetGoogleGeocodedLocationResponse) response).getLatitude();
                longitude = ((GetGoogleGeocodedLocationResponse) response).getLongitude();
                // The literal text "null" counts as a missing address, just like a null value.
                if (address != null && !address.equals("null")) {
                    callback.onLocationFound(address, latitude, longitude);
                } else {
                    getLocationByFallbackRequest(request);
                }
            }else if (request instanceof GetGoogleGeocodedLocationRequest && response == null) {
                getLocationByFallbackRequest(request);
            }else if (response != null && ((GetNearestAddressResponseArray) response).getStreet() != null && ((GetNearestAddressResponseArray) response).getStreet().length > 0) {

                // Only index 0 of the street, latitude and longitude arrays is used, so those
                // arrays must each hold at least one entry.
                address = ((GetNearestAddressResponseArray) response).getStreet()[0];
                latitude = ((GetNearestAddressResponseArray) response).getLat()[0];
                longitude = ((GetNearestAddressResponseArray) response).getLon()[0];
                if (address == null || address.isEmpty()) {
                    callback.onNoLocation();
                } else {
                    callback.onLocationFound(address, latitude, longitude);
                }
            } else {
                callback.onNoLocation();
            }

        } catch (Exception ex) {
            // Any exception, including a cast or an empty coordinate array, still reports
            // onNoLocation to the callback.
            ex.printStackTrace();
            callback.onNoLocation();
        }
    }
}
