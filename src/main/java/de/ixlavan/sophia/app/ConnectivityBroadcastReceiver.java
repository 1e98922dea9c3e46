/*
 * Reports connectivity changes to subclasses as a single connected flag, and offers static checks
 * of the active network to any caller.
 */
package de.ixlavan.sophia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives ConnectivityManager.CONNECTIVITY_ACTION and reports whether a connection is up.
 */
public abstract class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean hasConnection(Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean hasWifiConnection(Context context) {
        final NetworkInfo info = getActiveNetworkInfo(context);
        // Only a connected active network of type TYPE_WIFI counts; a mobile or other active
        // network returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast's extras are ignored; the state is queried afresh from the active network.
        onConnectionStateChanged(hasConnection(context));
    }

    public abstract void onConnectionStateChanged(boolean isConnected);
}
