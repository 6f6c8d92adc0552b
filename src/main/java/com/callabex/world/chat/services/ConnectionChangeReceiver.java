/*
 * Turns connectivity changes into a stored type code and an in-app broadcast. onReceive filters
 * for the connectivity action, and storeConnectionType asks ConnectivityManager for the active
 * network and saves the code. Only then is the local broadcast sent, so its listeners can read the
 * new value.
 */
package com.callabex.world.chat.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.callabex.world.chat.utils.Preferences;

/**
 * Declared in the manifest for android.net.conn.CONNECTIVITY_CHANGE: stores the connection type
 * in PREFS_CONNECTION_TYPES (0 none, 1 mobile, 2 wifi) and tells the app through the local
 * broadcast "internetConnectionChangeAction".
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public static final String PREFS_CONNECTION_TYPES = "PREFS_CONNECTION_TYPES";
    public static final String ACTION_INTERNET_CONNECTION_CHANGE = "internetConnectionChangeAction";

    public static final int CONNECTION_NONE = 0;
    public static final int CONNECTION_MOBILE = 1;
    public static final int CONNECTION_WIFI = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored, so neither the stored value nor the
        // broadcast changes.
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        // Storing comes before the broadcast so that receivers reading PREFS_CONNECTION_TYPES see
        // the new type, not the previous one.
        storeConnectionType(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_INTERNET_CONNECTION_CHANGE));
    }

    /**
     * Stores the current connection type in PREFS_CONNECTION_TYPES.
     */
    public static void storeConnectionType(Context context) {
        int type = CONNECTION_NONE;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network leaves type at CONNECTION_NONE.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // Any connected network that is not Wi-Fi counts as mobile; an Ethernet link, for
            // example, stores 1.
            type = info.getType() == ConnectivityManager.TYPE_WIFI ? CONNECTION_WIFI : CONNECTION_MOBILE;
        }
        new Preferences(context).setCustomInt(PREFS_CONNECTION_TYPES, type);
    }
}
