/*
 * Reads the active network from ConnectivityManager on each call and caches nothing, so each
 * answer follows the current network.
 */
package com.mivorio.dev628657.app617728;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online and whether downloads may start on their own, which they
 * do only on an unmetered connection.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    private static ConnectivityManager connectivityManager() {
        // Goes through the application context, so MivorioApplication.onCreate must have run
        // first.
        return (ConnectivityManager) MivorioApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager().getActiveNetworkInfo();
        // getActiveNetworkInfo() is null when no network is active, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    static boolean canAutoDownload() {
        // A metered network is one billed by data, as mobile data usually is; an offline device
        // never auto-downloads.
        return isConnected() && !connectivityManager().isActiveNetworkMetered();
    }
}
