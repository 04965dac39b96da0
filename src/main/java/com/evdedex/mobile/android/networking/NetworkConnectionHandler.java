/*
 * Process-wide singleton that holds the last known online state and a set of NetworkCallback
 * listeners. init seeds the state once from ConnectivityManager. After that, NetworkChangeReceiver
 * in the same package updates it through the protected setIsOnline and notifierListener.
 */
package com.evdedex.mobile.android.networking;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdedex.mobile.android.LPMobileLog;

import java.util.HashSet;

public class NetworkConnectionHandler {

    private static NetworkConnectionHandler instance = new NetworkConnectionHandler();

    /**
     * Being a HashSet, registering the same callback twice keeps one entry, so it is notified once
     * per change; the notification order is unspecified.
     */
    private HashSet<NetworkCallback> listeners = new HashSet<NetworkCallback>();
    /**
     * null means no state has been recorded yet, which lets init tell "unknown" apart from
     * "offline".
     */
    private Boolean isOnline = null;
    
    private NetworkConnectionHandler() {
        
    }
    
    public static NetworkConnectionHandler getInstance() {
        return instance;
    }
    

    /**
     * Calls each listener synchronously on the caller's thread. It does not change isOnline, so
     * callers set the state first, as NetworkChangeReceiver does.
     */
    protected void notifierListener(boolean state) {
        for (NetworkCallback networkCallback : listeners) {
            networkCallback.onNetworkStateChange(state);
         }
    }
         
    public void register(NetworkCallback callback) {
        LPMobileLog.d("NetworkConnectionHandler register callback = "+callback.getClass());
        listeners.add(callback);
     }
     
     /**
      * Returns true only if the callback was registered.
      */
     public boolean unregister(NetworkCallback callback) {
        LPMobileLog.d("NetworkConnectionHandler unregister callback = "+callback.getClass());
        return listeners.remove(callback);
     }
     
     public boolean isOnline() {        
         // Before any state is recorded, the device is reported as offline.
         return isOnline == null ? false : isOnline;
     }

    protected void setIsOnline(boolean state) {
        LPMobileLog.d("setIsOnline to "+state);
        
        isOnline = state;
    }
    
    public void init(ContextWrapper context) {
        
        LPMobileLog.d("Start NetworkConnectionHandler init isOnline = "+isOnline);
        
        // Only the first call, while the state is still unknown, queries the system; later calls
        // keep the value that the receiver maintains. With no active network, the state becomes
        // offline.
        if(isOnline == null){
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
               setIsOnline(true);
            }
            else {
                setIsOnline(false);
            }
           
            LPMobileLog.d("In NetworkConnectionHandler init set isOnline to "+isOnline);
        }
    
    }

}
