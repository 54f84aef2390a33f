/*
 * Holds app-wide constants: two intent extra keys, numbered request codes and login or booking
 * state values.
 */
package com.solteno;

public class Globals {

    /**
     * The keys carry the package prefix so these extras cannot clash with keys from other
     * packages.
     */
    public static final String EXTRA_LOCATION = "com.solteno.LOCATION";

    public static final String EXTRA_CONNECTION_STATE = "com.solteno.CONNECTION_STATE";

    /**
     * Each request code from 0 to 25 is distinct, so a handler can tell which request a result
     * belongs to by comparing it with these values.
     */
    public static final int REQUEST_LOGIN = 0;
    public static final int REQUEST_BOOK = 1;
    public static final int REQUEST_REGISTER = 2;
    public static final int REQUEST_BOOK_FINISHED = 3;
    public static final int REQUEST_LOGOFF = 4;
    public static final int REQUEST_RATING = 5;
    public static final int REQUEST_SEARCH = 6;
    public static final int REQUEST_MESSAGING = 7;
    public static final int REQUEST_ORDER_HISTORY = 8;
    public static final int REQUEST_FORGOT_PASSWORD = 9;
    public static final int REQUEST_RESEND_PASSWORD = 10;
    public static final int REQUEST_ADMIN_ACTIVE_VEHICLES = 11;
    public static final int REQUEST_CREDIT_CARD_SETTINGS = 12;
    public static final int REQUEST_CREDIT_CARD_PAYMENT = 13;
    public static final int REQUEST_GPS = 14;
    public static final int REQUEST_WAITING_TARGETS = 15;
    public static final int REQUEST_MY_LOCATIONS = 16;
    public static final int REQUEST_PAY_WITH_TAXI_BLOCK = 17;
    public static final int REQUEST_ADD_MONRI_PAYMENT_CARD = 18;
    public static final int REQUEST_SEARCH_VEHICLE = 19;
    public static final int REQUEST_MONRI_3DS_AUTHENTICATION = 20;
    public static final int REQUEST_CYTETO_LOGIN = 21;
    public static final int REQUEST_EMAIL_ADDRESS = 22;
    public static final int REQUEST_GOOGLE_SEARCH = 23;
    public static final int REQUEST_PHONE_NUMBER = 24;
    public static final int REQUEST_AUTO_UPDATE = 25;

    /**
     * These state values are compared by number, and no constant here uses the value 1.
     */
    public static final int NOT_LOGGED_IN = 0;
    public static final int NOT_VERIFIED = 2;
    public static final int BOOK_ACTIVE = 3;
    public static final int REGISTER_LATER = 4;
    public static final int REGISTERED = 5;
}
