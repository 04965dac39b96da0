package com.evdedex.mobile.android.service.chat;

import android.app.Activity;

import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.ui.LPMobileDelegateAPIImp;

/**
 * Process-wide singleton that holds the one ChatService, created from the first activity that
 * asks for it, and the default delegate.
 */
public class ChatServiceFactory {

	private static final ChatServiceFactory instance = new ChatServiceFactory();

	private ChatService chatService;
	private LPMobileDelegateAPI delegateAPI;

	private ChatServiceFactory() {
	}

	public static ChatServiceFactory getInstance() {
		return instance;
	}

	/**
	 * Creates the chat service on the first call with a non-null activity and returns that same
	 * service afterwards, whatever activity is passed. With null and no service yet, returns null.
	 */
	public synchronized ChatService getChatService(Activity activity) {
		if (chatService == null && activity != null) {
			chatService = new ChatService(activity);
		}
		return chatService;
	}

	/**
	 * Created on first use, since the delegate reads the visit service's agent availability when
	 * it is built.
	 */
	public synchronized LPMobileDelegateAPI getDelegateAPI() {
		if (delegateAPI == null) {
			delegateAPI = new LPMobileDelegateAPIImp();
		}
		return delegateAPI;
	}
}
