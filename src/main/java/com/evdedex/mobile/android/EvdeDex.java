package com.evdedex.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.evdedex.mobile.android.networking.visit.VisitRequestHandler;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;
import com.evdedex.mobile.android.service.visit.TabOverlayHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.ChatAlertActivity;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import java.util.Map;

public class EvdeDex {

	private static boolean serviceStarted = false;

	/**
	 * Initializes the LPMobile SDK with chat enabled.
	 * 
	 * @param mainAppActivity The main application's activity.
	 */
	public static void init(Activity mainAppActivity) {
		init(mainAppActivity, true);
	}

	/**
	 * Initializes the LPMobile SDK.<br>
	 * Starts the visit service once and sets the given activity as the current one.<br>
	 * This version enables setting the chat availability from start.
	 * 
	 * @param mainAppActivity The main application's activity.
	 * @param chatEnabledFromStart Sets whether the chat will be enabled or disabled from start.
	 */
	public static void init(Activity mainAppActivity, boolean chatEnabledFromStart) {
		// Devices below API level 14 are rejected: the call logs an error and does nothing, and
		// every public entry point repeats this check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			LPMobileLog.e("<EvdeDex.init> This version is not supported by the LPMobile - version: " + Build.VERSION.SDK_INT);
			return;
		}
		
		// Chat is only ever disabled here; passing true leaves an earlier disable in place rather
		// than re-enabling chat.
		if (!chatEnabledFromStart) {
			setChatDisabled();
		}
		
		// The visit service is started at most once per process, since this flag is static and
		// never reset; later calls only switch the current activity.
		if (!serviceStarted) {
			LPMobileLog.i("<EvdeDex.init> Start the visit service for main activity: " + mainAppActivity);
			mainAppActivity.startService(new Intent(mainAppActivity, VisitService.class));
			serviceStarted = true;
		}

		setCurrentActivity(mainAppActivity);

	}
	
	/**
	 * Sets the current Activity for the SDK to operate with.<br>
	 * SDK activities (chat main \ alert overlay) are ignored.
	 * 
	 * @param currentActivity the current activity
	 */
	public static void setCurrentActivity(Activity currentActivity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			LPMobileLog.e("<EvdeDex.setCurrentActivity> This version is not supported by the LPMobile - version: " + Build.VERSION.SDK_INT);
			return;
		}

		// The SDK's own chat and alert activities are not tracked as the host's current activity;
		// reaching one only marks the overlay as up.
		if (isLPActivity(currentActivity)) {
			LPMobileLog.d("<EvdeDex.setCurrentActivity> This is chat main \\ alert overlay activity - Ignore");
			StateHandler.setOverlayActivityUp(true);
			return;
		}

		ChatService chatService = ChatServiceFactory.getInstance().getChatService(currentActivity);
		LPMobileLog.d("<EvdeDex.setCurrentActivity> Set current activity to: " + currentActivity.getClass() + ", isChatAlertPending: " + StateHandler.isChatAlertPending() + ", getAutoRestartChatActivity: " + StateHandler.getAutoRestartChatActivity());

		TabOverlayHandler tabOverlay = VisitService.getTabOverlayHandler();
		// Priority order: a pending alert wins over restoring the chat window, which wins over
		// updating the tab, so only one of these runs per call.
		if (StateHandler.isChatAlertPending()) {
			// Show Alert since pending
			LPMobileLog.d("<EvdeDex.setCurrentActivity> show alert with state: " + StateHandler.getChatLifecycle());
			
			chatService.showPendingAlerts();
			
		} else if (StateHandler.getAutoRestartChatActivity()) {
			// On Chat active -> restore the chat activity
			LPMobileLog.d("<EvdeDex.setCurrentActivity> Open Chat Window with state: " + StateHandler.getChatLifecycle());
			// The restart flag is cleared before resuming, so the chat window is restored only
			// once and not again on the next activity switch.
			StateHandler.setAutoRestartChatActivity(false);
			StateHandler.setOverlayActivityUp(true);
			ChatServiceFactory.getInstance().getChatService(currentActivity).resumeChatSession();

		} else if ( tabOverlay != null && !StateHandler.isChatDisabledByAPI()) {
			// Otherwise handle the tab if needed
			LPMobileLog.d("<EvdeDex.setCurrentActivity> Just handle tab ");
			tabOverlay.handleTab();
		}

		// Runs in every branch, including when nothing above was handled.
		VisitService.launchOrResume();
	}

	/**
	 * Initiates a new chat session from the given activity.
	 * @param activity the current activity
	 */
	public static void open(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			LPMobileLog.e("<EvdeDex.open> This version is not supported by the LPMobile - version: " + Build.VERSION.SDK_INT);
			return;
		}
		LPMobileLog.i("<EvdeDex.open> Start new chat session from the static button");
		// Calling init first ensures the visit service is running and the activity is registered
		// before the chat session starts.
		init(activity);
		ChatServiceFactory.getInstance().getChatService(activity).startNewChatSession();
	}

	/**
	 * Sets the custom variables map.
	 * 
	 * @param customVariables the custom variables
	 */
	public static void setCustomVariables(Map<String, Object> customVariables) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			LPMobileLog.e("<EvdeDex.setCustomVariables> This version is not supported by the LPMobile - version: " + Build.VERSION.SDK_INT);
			return;
		}
		VisitService.setCustomVariables(customVariables);
	}

	/**
	 * Sets a single custom variable as a key-value pair.
	 * @param key the variable name
	 * @param value the variable value
	 */
	public static void setCustomVariable(String key, Object value) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			LPMobileLog.e("<EvdeDex.setCustomVariable> This version is not supported by the LPMobile - version: " + Build.VERSION.SDK_INT);
			return;
		}
		VisitService.setCustomVariable(key, value);
	}

	/**
	 * Identifies the skill to which a chat should be directed.<br>
	 * The tab state is updated when the skill changes.
	 * @param skill The skill's name 
	 */
	public static void setSkill(String skill) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			LPMobileLog.e("<EvdeDex.setCustomVariable> This version is not supported by the LPMobile - version: " + Build.VERSION.SDK_INT);
			return;
		}
		// Skills are compared by reference, not by content, so an equal string held in a different
		// instance still triggers the update.
		if (VisitService.getCurrentSkill() != skill) {
			LPMobileLog.i("EvdeDex.setSkill - Set skill to: " + skill);
			VisitService.setCurrentSkill(skill);
			VisitService.updateTabState();
		}
	}

	/**
	 * Enables chat on this page (switch state from disabled to enabled)
	 */
	public static void setChatEnabled() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			LPMobileLog.e("<EvdeDex.setCustomVariable> This version is not supported by the LPMobile - version: " + Build.VERSION.SDK_INT);
			return;
		}
		LPMobileLog.i("<EvdeDex.setChatEnabled> Enable chat on this page");
		StateHandler.setChatDisabledByAPI(false);
		VisitService.updateTabState();
	}

	/**
	 * Disables chat on this page (switch state from enabled to disabled)
	 */
	public static void setChatDisabled() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			LPMobileLog.e("<EvdeDex.setChatDisabled> This version is not supported by the LPMobile - version: " + Build.VERSION.SDK_INT);
			return;
		}
		LPMobileLog.i("<EvdeDex.setChatDisabled> Disable chat on this page");
		StateHandler.setChatDisabledByAPI(true);
		VisitService.updateTabState();
	}

	/**
	 * Signals that an invitation was shown on the current page and reports the
	 * invitation funnel event, unless it was already reported for the current visit.
	 */
	public static void setInvitationShown() {
		// Skipped when no visit exists yet, and the funnel event goes out at most once for each
		// visit.
		if (VisitService.getCurrentVisit() != null && !VisitService.getCurrentVisit().isInvitationFunnelReported()) {
			VisitService.reportFunnelEvent(VisitRequestHandler.FUNNEL_INVITATION_EVENT);
		}
	}

	public static boolean isLPActivity(Activity activity) {
		if (activity instanceof ChatMainActivity || activity instanceof ChatAlertActivity) {
			return true;
		} else {
			return false;
		}
	}

	/** 
	 * Ends the current chat session (if any). 
	 * 
	 * @param callback Callback 
	 */
	public static void endChatSession(LPMobileEndChatCallback callback) {
		LPMobileLog.i("<EvdeDex.endChatSession> End chat session If existing");
		
		// A null activity is passed because ending the session does not need a UI context.
		ChatService chatService = ChatServiceFactory.getInstance().getChatService(null);
		chatService.endChatSessionByApp(callback);	
	}

}
