// Stand-in for Splunk Mint (not served here): crash and transaction reporting reduced to android.util.Log
// lines. Sessions, extra data and open transactions are kept in memory; nothing is sent anywhere.
package com.splunk.mint;

import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Mint {
    private static final String TAG = "Mint";
    private static final Map<String, String> extraData = new HashMap<>();
    private static final Map<String, Long> openTransactions = new HashMap<>();
    private static final Map<String, String> transactionNames = new HashMap<>();

    private Mint() {
    }

    /**
     * The apiKey argument is ignored in this stub, while the real Mint uses it to identify the
     * app's project for its reports; here only the package name is logged.
     */
    public static void initAndStartSession(Application application, String apiKey) {
        Log.i(TAG, "session started for " + application.getPackageName());
    }

    public static void addExtraData(String key, String value) {
        synchronized (extraData) {
            extraData.put(key, value);
        }
        Log.d(TAG, "extra data " + key + " = " + value);
    }

    /** Opens a transaction and returns its fresh id. */
    public static String transactionStart(String name) {
        String id = UUID.randomUUID().toString();
        synchronized (openTransactions) {
            openTransactions.put(id, SystemClock.elapsedRealtime());
            transactionNames.put(id, name);
        }
        Log.d(TAG, "transaction " + name + " started (" + id + ")");
        return id;
    }

    public static void transactionStop(String transactionId) {
        Long start;
        String name;
        synchronized (openTransactions) {
            start = openTransactions.remove(transactionId);
            name = transactionNames.remove(transactionId);
        }
        if (start == null) {
            Log.d(TAG, "transaction " + transactionId + " is not open; stop ignored");
        } else {
            Log.d(TAG, "transaction " + name + " stopped after " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public static void transactionCancel(String transactionId, String reason, HashMap<String, Object> details) {
        String name;
        synchronized (openTransactions) {
            openTransactions.remove(transactionId);
            name = transactionNames.remove(transactionId);
        }
        Log.d(TAG, "transaction " + (name != null ? name : transactionId) + " cancelled: " + reason + " " + details);
    }
}
