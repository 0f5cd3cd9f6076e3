/*
 * Process-wide static holders for the API key and the server session, plus a connectivity check.
 */
package com.alrano.android.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppTracker {
    private static String apiKey;
    private static String sessionStore;

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, as when the device is offline, info is null and the result is
        // false.
        return info != null && info.isConnected();
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static String getApiKey() {
        return apiKey;
    }

    // the session value the ad server gave, sent back with later requests
    public static void setSessionStore(String session) {
        sessionStore = session;
    }

    /**
     * Null until set, and requestModule then leaves the session out of the query.
     */
    public static String getSessionStore() {
        return sessionStore;
    }
}
