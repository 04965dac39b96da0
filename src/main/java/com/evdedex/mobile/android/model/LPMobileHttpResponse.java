package com.evdedex.mobile.android.model;

/**
 * class that represents the outcome of a visit request.
 */
public class LPMobileHttpResponse {

    private final boolean success;

    public LPMobileHttpResponse(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
