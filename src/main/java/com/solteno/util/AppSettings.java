/*
 * Holds the app's configuration in static fields shared by the whole process. initialize copies
 * each settings_* resource into its field, and every getter just returns the field's current
 * value. Nothing enforces the order of calls, so a getter called before initialize returns the
 * field's initializer. host, ekstraWsHost, googlePlacesHost, defaultLat and defaultLon have no
 * initializer and so return null at that point. Calling initialize again overwrites every field
 * from the resources.
 */
package com.solteno.util;

import android.content.Context;
import android.content.res.Resources;

import com.netinformatika.netcab.R;

/**
 * App configuration, read once from the settings_* resources (res/values/settings.xml) by
 * initialize. Until then the getters give the defaults below (features off, no hosts).
 */
public class AppSettings {
    /**
     * Has no initializer, so getHost returns null until initialize has run.
     */
    private static String host;
    private static String ekstraWsHost;
    private static boolean enableEkstraMode = false;
    /**
     * Holds null rather than an empty string when the resource is blank, because initialize passes
     * it through emptyToNull.
     */
    private static String defaultLat;
    private static String defaultLon;
    private static boolean useAndroidSearch = false;
    private static boolean useGoogleSearch = false;
    /**
     * Read with getInteger, so the resource has to be an integer resource, not a string; it stays
     * 0 until initialize.
     */
    private static int googleSearchRadius = 0;
    private static String googleMapsApiKey = "";
    private static String googlePlacesHost;
    private static boolean hereApiEnabled = false;
    private static boolean cytetoAuthenticationEnabled = false;
    private static boolean useCustomFirebasePhoneAuth = false;
    private static boolean enableRijndaelEncryption = false;
    private static String rijndaelKey = "";
    private static String rijndaelIv = "";
    private static boolean iPayPaymentTypeUniversal = false;
    private static String monriPaymentAuthenticityToken = "";
    private static String monriPaymentMerchantKey = "";
    private static boolean onlyVisaCardsEnabledForMonriPayment = false;

    /**
     * Each Resources call throws NotFoundException if its resource cannot be read as that type.
     * Nothing is rolled back, so the fields assigned before the failing call keep their new values
     * and the rest keep their old ones.
     */
    public static void initialize(Context context) {
        Resources resources = context.getResources();
        host = resources.getString(R.string.settings_host);
        ekstraWsHost = resources.getString(R.string.settings_ekstra_ws_host);
        enableEkstraMode = resources.getBoolean(R.bool.settings_enable_ekstra_mode);
        // Only the default coordinates go through emptyToNull. A blank settings_default_lat gives
        // null, while "44.8" stays the string "44.8", which callers have to parse themselves.
        defaultLat = emptyToNull(resources.getString(R.string.settings_default_lat));
        defaultLon = emptyToNull(resources.getString(R.string.settings_default_lon));
        useAndroidSearch = resources.getBoolean(R.bool.settings_use_android_search);
        useGoogleSearch = resources.getBoolean(R.bool.settings_use_google_search);
        googleSearchRadius = resources.getInteger(R.integer.settings_google_search_radius);
        // Unlike the coordinates, a blank key is kept as an empty string rather than turned into
        // null.
        googleMapsApiKey = resources.getString(R.string.settings_google_maps_api_key);
        googlePlacesHost = resources.getString(R.string.settings_google_places_host);
        hereApiEnabled = resources.getBoolean(R.bool.settings_here_api_enabled);
        cytetoAuthenticationEnabled = resources.getBoolean(R.bool.settings_cyteto_authentication_enabled);
        useCustomFirebasePhoneAuth = resources.getBoolean(R.bool.settings_use_custom_firebase_phone_auth);
        enableRijndaelEncryption = resources.getBoolean(R.bool.settings_enable_rijndael_encryption);
        rijndaelKey = resources.getString(R.string.settings_rijndael_key);
        rijndaelIv = resources.getString(R.string.settings_rijndael_iv);
        iPayPaymentTypeUniversal = resources.getBoolean(R.bool.settings_ipay_payment_type_universal);
        monriPaymentAuthenticityToken = resources.getString(R.string.settings_monri_payment_authenticity_token);
        monriPaymentMerchantKey = resources.getString(R.string.settings_monri_payment_merchant_key);
        onlyVisaCardsEnabledForMonriPayment = resources.getBoolean(R.bool.settings_only_visa_cards_enabled_for_monri_payment);
    }

    /**
     * Maps both null and "" to null. A value made only of spaces is not empty to isEmpty, so " "
     * is returned unchanged.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Bare host[:port] of the taxi service, without scheme or path.
     */
    public static String getHost() {
        return host;
    }

    /**
     * Bare host[:port] of the central ekstra service.
     */
    public static String getEkstraWsHost() {
        return ekstraWsHost;
    }

    public static boolean getEnableEkstraMode() {
        return enableEkstraMode;
    }

    /**
     * Null when no default latitude is configured.
     */
    public static String getDefaultLat() {
        return defaultLat;
    }

    /**
     * Null when no default longitude is configured.
     */
    public static String getDefaultLon() {
        return defaultLon;
    }

    /**
     * The two search flags are read independently, and nothing here stops both from being true.
     */
    public static boolean getUseAndroidSearch() {
        return useAndroidSearch;
    }

    public static boolean getUseGoogleSearch() {
        return useGoogleSearch;
    }

    /**
     * In metres.
     */
    public static int getGoogleSearchRadius() {
        return googleSearchRadius;
    }

    public static String getGoogleMapsApiKey() {
        return googleMapsApiKey;
    }

    /**
     * Bare host[:port] of the Google Places autocomplete service.
     */
    public static String getGooglePlacesHost() {
        return googlePlacesHost;
    }

    /**
     * Named without the get prefix, unlike most getters here; it returns false until initialize
     * has run.
     */
    public static boolean hereApiEnabled() {
        return hereApiEnabled;
    }

    public static boolean getCytetoAuthenticationEnabled() {
        return cytetoAuthenticationEnabled;
    }

    public static boolean useCustomFirebasePhoneAuth() {
        return useCustomFirebasePhoneAuth;
    }

    public static boolean getEnableRijndaelEncryption() {
        return enableRijndaelEncryption;
    }

    /**
     * Returned exactly as the resource holds it, with no decoding or length check here.
     */
    public static String getRijndaelKey() {
        return rijndaelKey;
    }

    public static String getRijndaelIv() {
        return rijndaelIv;
    }

    public static boolean isIPayPaymentTypeUniversal() {
        return iPayPaymentTypeUniversal;
    }

    public static String getMonriPaymentAuthenticityToken() {
        return monriPaymentAuthenticityToken;
    }

    public static String getMonriPaymentMerchantKey() {
        return monriPaymentMerchantKey;
    }

    /**
     * Returns false until initialize has run, like every boolean flag in this class.
     */
    public static boolean getOnlyVisaCardsEnabledForMonriPayment() {
        return onlyVisaCardsEnabledForMonriPayment;
    }
}
