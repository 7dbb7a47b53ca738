package com.mivorio.dev127586.app1073609;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks for the download cache. AudioCacheService hands it the application context
 * when it is created; until then nothing counts as connected.
 */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
