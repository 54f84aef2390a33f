package com.solteno.util;

import java.util.Locale;

/**
 * Detects the user's country (ISO 3166 region code, upper case, from the default locale) and
 * reports it on a background thread; the listener has to move to the UI thread itself.
 */
public class CountryCodeDetector {

    public interface CountryCodeListener {
        void onCountryCodeDetected(String isoCountryCode);
    }

    public CountryCodeDetector(CountryCodeListener listener) {
        new Thread(() -> listener.onCountryCodeDetected(Locale.getDefault().getCountry().toUpperCase(Locale.ROOT))).start();
    }
}
