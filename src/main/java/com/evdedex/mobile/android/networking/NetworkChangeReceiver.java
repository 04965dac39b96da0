/*
 * Turns Android connectivity-change broadcasts into updates of the shared
 * NetworkConnectionHandler. When the active network is connected, it records the device as online,
 * notifies listeners with true and clears the pending chat alert. When the broadcast reports no
 * connectivity, it records offline, notifies listeners with false and turns off the automatic
 * chat-activity restart.
 */
package com.evdedex.mobile.android.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.StateHandler;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final   NetworkConnectionHandler    networkConnectionHandler  = NetworkConnectionHandler.getInstance();
        LPMobileLog.i("Network connectivity change");
        // Broadcasts without extras are ignored entirely.
        if(intent.getExtras()!=null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            // A connected active network is checked first. EXTRA_NO_CONNECTIVITY is consulted only
            // when no network is connected, and it defaults to false when absent.
            if (ni!=null && ni.isConnected()) {
                LPMobileLog.i("Network " + ni.getTypeName() + " connected");
                networkConnectionHandler.setIsOnline(true);
                networkConnectionHandler.notifierListener(true);
                StateHandler.setChatAlertPending(false);
            }
            else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
                LPMobileLog.i("There's no network connectivity");
                networkConnectionHandler.setIsOnline(false);
                networkConnectionHandler.notifierListener(false);
                StateHandler.setAutoRestartChatActivity(false);
            }
            else if(ni != null && ni.isConnectedOrConnecting()) {
                 LPMobileLog.d("Network connection problem - reconnecting");
            }

        }
    }
}
