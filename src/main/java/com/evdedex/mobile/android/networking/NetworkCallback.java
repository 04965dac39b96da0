package com.evdedex.mobile.android.networking;

/**
 * Listener registered with NetworkConnectionHandler; told when the device goes online or offline.
 */
public interface NetworkCallback {

    void onNetworkStateChange(boolean state);
}
