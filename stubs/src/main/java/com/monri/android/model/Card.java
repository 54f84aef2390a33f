// Stand-in for the Monri Android SDK's Card (not served here): number, expiry month and year, CVC and
// the tokenize-PAN flag. validateCard() checks the number (digits only, 12-19 long, Luhn), the expiry
// (month 1-12, two- or four-digit year, not before the current month) and the CVC (3 digits, 4 for
// American Express); getBrand() names the brand from the number's prefix. Plain fields, so Gson can
// store and restore it.
package com.monri.android.model;

import java.util.Calendar;

public class Card {
    private static final String VISA = "Visa";
    private static final String MASTERCARD = "MasterCard";
    private static final String AMERICAN_EXPRESS = "American Express";
    private static final String DISCOVER = "Discover";
    private static final String DINERS_CLUB = "Diners Club";
    private static final String JCB = "JCB";
    private static final String MAESTRO = "Maestro";
    private static final String UNKNOWN = "Unknown";

    private String number;
    private Integer expMonth;
    private Integer expYear;
    private String cvc;
    private boolean tokenizePan;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public String getNumber() {
        return number;
    }

    public Integer getExpMonth() {
        return expMonth;
    }

    public Integer getExpYear() {
        return expYear;
    }

    public String getCVC() {
        return cvc;
    }

    public void setTokenizePan(boolean tokenizePan) {
        this.tokenizePan = tokenizePan;
    }

    public String getBrand() {
        if (number == null || !number.matches("\\d+")) {
            return UNKNOWN;
        }
        if (number.startsWith("4")) {
            return VISA;
        }
        int p2 = prefix(2), p3 = prefix(3), p4 = prefix(4);
        if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) {
            return MASTERCARD;
        }
        if (p2 == 34 || p2 == 37) {
            return AMERICAN_EXPRESS;
        }
        if (p4 == 6011 || (p3 >= 644 && p3 <= 649) || p2 == 65) {
            return DISCOVER;
        }
        if ((p3 >= 300 && p3 <= 305) || p2 == 36 || p2 == 38 || p2 == 39) {
            return DINERS_CLUB;
        }
        if (p4 >= 3528 && p4 <= 3589) {
            return JCB;
        }
        if (p2 == 50 || (p2 >= 56 && p2 <= 69)) {
            return MAESTRO;
        }
        return UNKNOWN;
    }

    public boolean validateCard() {
        return validNumber() && validExpiry() && validCvc();
    }

    private int prefix(int digits) {
        return number.length() >= digits ? Integer.parseInt(number.substring(0, digits)) : -1;
    }

    private boolean validNumber() {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubleIt = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (doubleIt) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }

    private boolean validExpiry() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12 || expYear < 0) {
            return false;
        }
        int year = expYear < 100 ? 2000 + expYear : expYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return year > thisYear || (year == thisYear && expMonth >= thisMonth);
    }

    private boolean validCvc() {
        int length = AMERICAN_EXPRESS.equals(getBrand()) ? 4 : 3;
        return cvc != null && cvc.length() == length && cvc.matches("\\d+");
    }
}
