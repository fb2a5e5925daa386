/*
 * Static connectivity check that needs setContext once before use. It keeps only the application
 * context, so no activity is held.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, from the application context it was given.
 */
public final class NetworkChecker {
    private static Context appContext;

    static void setContext(final Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isOnline() {
        // Before setContext is called, this reports offline.
        if (appContext == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is still connecting counts as offline.
        return info != null && info.isConnected();
    }
}
