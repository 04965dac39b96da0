package com.evdedex.mobile.android.networking;

/**
 * Thrown when a server answers a request with an unexpected HTTP status; responseCode holds that
 * status.
 */
public class LPNetworkException extends Exception {

    private static final long serialVersionUID = 1L;

    public int responseCode;

    public LPNetworkException(int responseCode) {
        super("Request failed with HTTP status " + responseCode);
        this.responseCode = responseCode;
    }
}
