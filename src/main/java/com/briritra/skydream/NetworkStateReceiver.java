/*
 * Listens for connectivity-change broadcasts and copies into MyApplication.networkState whether an
 * active, available network exists, showing a toast when there is none.
 */
package com.briritra.skydream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String tag = "tag";

    private ConnectivityManager connectivityManager;
    private NetworkInfo info;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and info keeps the last value it read.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivityManager.getActiveNetworkInfo();
            isNetworkState(context);
        }
    }

    /**
     * Uses the info field set by onReceive, so a direct call before any broadcast sees null and
     * reports no network.
     */
    public boolean isNetworkState(Context context) {
        boolean state;
        // A null active network means there is no connection at all.
        if (info != null && info.isAvailable()) {
            info.getTypeName();
            state = true;
            MyApplication.networkState = true;
        } else {
            Toast.makeText(context, "没有可用网络，请检查网络连接", Toast.LENGTH_SHORT).show();
            state = false;
            MyApplication.networkState = false;
        }
        return state;
    }
}
