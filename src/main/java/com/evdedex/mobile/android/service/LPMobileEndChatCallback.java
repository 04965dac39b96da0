package com.evdedex.mobile.android.service;

/**
 * Callback of an app-initiated end of chat; told whether the chat was ended.
 */
public interface LPMobileEndChatCallback {

	void handle(boolean success);
}
