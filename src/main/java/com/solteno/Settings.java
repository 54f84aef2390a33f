/*
 * Persists the app user's account details, current and destination coordinates, login flag,
 * payment choice and push token in the app's default SharedPreferences, through one shared
 * instance obtained via getInstance. Each getter reads its key with a fallback default, and each
 * setter writes one key through an editor committed with apply. That makes the new value visible
 * to later getters at once while the disk write happens in the background. Some setters also
 * record the value with Mint before saving. A few defaults come from AppSettings at read time
 * rather than from constants.
 */
package com.solteno;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solteno.payment.PaymentClass;
import com.solteno.util.AppSettings;
import com.splunk.mint.Mint;

public class Settings {

    /**
     * Preference keys paired with the value a getter returns when the key has never been written.
     */
    private static final String PREF_EMAIL = "email";
    private static final String DEFAULT_EMAIL = "";
    private static final String PREF_PASSWORD = "password";
    private static final String DEFAULT_PASSWORD = "";
    private static final String PREF_NAME = "name";
    private static final String DEFAULT_NAME = "";
    private static final String PREF_SURNAME = "surname";
    private static final String DEFAULT_SURNAME = "";
    private static final String PREF_MOBILE = "mobile";
    private static final String DEFAULT_MOBILE = "";
    private static final String PREF_LAT = "latitude";
    private static final String DEFAULT_LAT = "";
    private static final String PREF_LOCATION = "location";
    private static final String DEFAULT_LOCATION = "";
    private static final String PREF_LON = "longitude";
    private static final String DEFAULT_LON = "";

    /**
     * The destination keys have no defaults of their own and reuse the latitude and longitude
     * fallbacks in their getters.
     */
    private static final String PREF_DESTINATION_LAT = "destination_lat";
    private static final String PREF_DESTINATION_LON = "destination_lon";
    /**
     * Read both by getIdAppUser and getEkstraIdAppUser, but written only by setEkstraIdAppUser.
     */
    private static final String PREF_ID_APP_USER = "id_app_user";
    private static final int DEFAULT_ID_APP_USER = 0;
    private static final String PREF_LOGIN_ACTIVE = "login_active";
    private static final boolean DEFAULT_LOGIN_ACTIVE = false;

    private static final String PREF_PAYMENT_TYPE = "payment_type";
    /**
     * The default is stored and read as the enum ordinal, so reordering PaymentType constants
     * changes what saved ints mean.
     */
    private static final PaymentClass.PaymentType DEFAULT_PAYMENT_TYPE = PaymentClass.PaymentType.Cash;

    private static final String PREF_AUTHENTICATED_USER_ID = "authenticated_user_id";
    private static final String DEFAULT_AUTHENTICATED_USER_ID = "";

    private static final String PREF_PUSH_NOTIFICATION_TOKEN = "push_notification_token";
    private static final String DEFAULT_PUSH_NOTIFICATION_TOKEN = "";

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static Settings settings;
    private final SharedPreferences preferences;

    /**
     * Only the first caller's context is used to open the preferences; contexts passed on later
     * calls are ignored.
     */
    public static Settings getInstance(final Context context) {
        if (settings == null) {
            settings = new Settings(context);
        }
        return settings;
    }

    private Settings(final Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getEmail() {
        return preferences.getString(PREF_EMAIL, DEFAULT_EMAIL);
    }

    /**
     * Records the email with Mint before saving it.
     */
    public void setEmail(final String p) {
        Mint.addExtraData("email", p);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_EMAIL, p);
        editor.apply();
    }

    public String getPassword() {
        return preferences.getString(PREF_PASSWORD, DEFAULT_PASSWORD);
    }

    public void setPassword(final String p) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PASSWORD, p);
        editor.apply();
    }

    public String getName() {
        return preferences.getString(PREF_NAME, DEFAULT_NAME);
    }

    public void setName(final String p) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_NAME, p);
        editor.apply();
    }

    public String getSurname() {
        return preferences.getString(PREF_SURNAME, DEFAULT_SURNAME);
    }

    public void setSurname(final String p) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_SURNAME, p);
        editor.apply();
    }

    public String getMobile() {
        return preferences.getString(PREF_MOBILE, DEFAULT_MOBILE);
    }

    public void setMobile(final String p) {
        Mint.addExtraData("mobile", p);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_MOBILE, p);
        editor.apply();
    }

    /**
     * If no latitude was saved, falls back to AppSettings' default latitude when that is non-null,
     * otherwise to an empty string.
     */
    public String getLat() {
        return preferences.getString(PREF_LAT, AppSettings.getDefaultLat() != null ? AppSettings.getDefaultLat() : DEFAULT_LAT);
    }

    public void setLat(final String latitude) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_LAT, latitude);
        editor.apply();
    }

    public String getLon() {
        return preferences.getString(PREF_LON, AppSettings.getDefaultLon() != null ? AppSettings.getDefaultLon() : DEFAULT_LON);
    }

    public void setLon(final String longitude) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_LON, longitude);
        editor.apply();
    }

    /**
     * With no saved destination, returns the same fallback as getLat, so an unset destination
     * reads as the default origin latitude.
     */
    public String getDestinationLat() {
        return preferences.getString(PREF_DESTINATION_LAT, AppSettings.getDefaultLat() != null ? AppSettings.getDefaultLat() : DEFAULT_LAT);
    }

    public void setDestinationLat(final String destinationLat) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_DESTINATION_LAT, destinationLat);
        editor.apply();
    }

    /**
     * With no saved destination, returns the same fallback as getLon.
     */
    public String getDestinationLon() {
        return preferences.getString(PREF_DESTINATION_LON, AppSettings.getDefaultLon() != null ? AppSettings.getDefaultLon() : DEFAULT_LON);
    }

    public void setDestinationLon(final String destinationLon) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_DESTINATION_LON, destinationLon);
        editor.apply();
    }

    public String getLocation() {
        return preferences.getString(PREF_LOCATION, DEFAULT_LOCATION);
    }

    public void setLocation(final String location) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_LOCATION, location);
        editor.apply();
    }

    public int getIdAppUser() {
        return preferences.getInt(PREF_ID_APP_USER, DEFAULT_ID_APP_USER);
    }

    /**
     * Reads the same key as getIdAppUser, but returns 0 whenever AppSettings reports that ekstra
     * mode is off, whatever is stored.
     */
    public int getEkstraIdAppUser() {
        return AppSettings.getEnableEkstraMode() ? preferences.getInt(PREF_ID_APP_USER, DEFAULT_ID_APP_USER) : 0;
    }

    /**
     * Records the id with Mint, then writes the key that both getIdAppUser and getEkstraIdAppUser
     * read.
     */
    public void setEkstraIdAppUser(final int ekstraIdAppUser) {
        Mint.addExtraData("idAppUser", String.valueOf(ekstraIdAppUser));

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_ID_APP_USER, ekstraIdAppUser);
        editor.apply();
    }

    public boolean getLoginActive() {
        return preferences.getBoolean(PREF_LOGIN_ACTIVE, DEFAULT_LOGIN_ACTIVE);
    }

    /**
     * Records the flag with Mint as a string before saving it.
     */
    public void setLoginActive(final boolean loginActive) {
        Mint.addExtraData("loginActive", String.valueOf(loginActive));

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_LOGIN_ACTIVE, loginActive);
        editor.apply();
    }

    /**
     * The stored int indexes PaymentType.values() directly. For example, if Cash has ordinal 0 and
     * nothing was saved, the lookup is paymentTypes[0]. Any stored value must therefore be a valid
     * ordinal.
     */
    public PaymentClass.PaymentType getDefaultPaymentType() {
        PaymentClass.PaymentType[] paymentTypes = PaymentClass.PaymentType.values();
        return paymentTypes[preferences.getInt(PREF_PAYMENT_TYPE, DEFAULT_PAYMENT_TYPE.ordinal())];
    }

    /**
     * Takes a position that getDefaultPaymentType later uses as an index into
     * PaymentType.values(), so callers must pass an existing ordinal.
     */
    void setDefaultPaymentType(final int paymentTypePosition) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_PAYMENT_TYPE, paymentTypePosition);
        editor.apply();
    }

    public String getAuthenticatedUserId() {
        return preferences.getString(PREF_AUTHENTICATED_USER_ID, DEFAULT_AUTHENTICATED_USER_ID);
    }

    public void setAuthenticatedUserId(final String authenticatedUserId) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_AUTHENTICATED_USER_ID, authenticatedUserId);
        editor.apply();
    }

    public String getPushNotificationToken() {
        return preferences.getString(PREF_PUSH_NOTIFICATION_TOKEN, DEFAULT_PUSH_NOTIFICATION_TOKEN);
    }

    /**
     * Passing null stores null, and getPushNotificationToken then returns null rather than the
     * empty-string default.
     */
    public void setPushNotificationToken(final String token) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_PUSH_NOTIFICATION_TOKEN, token);
        editor.apply();
    }
}
