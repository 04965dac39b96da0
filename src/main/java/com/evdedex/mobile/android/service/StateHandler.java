/*
 * Keeps the SDK's shared lifecycle and UI state in static fields, so every class reads and changes
 * the same values without holding an instance. Most fields have a plain getter and setter that
 * store whatever is passed. The exception is inActiveChat, which has no setter of its own and
 * changes only together with chatLifecycle through setInChat and setEndChat. Changes to the visit
 * and chat lifecycles are logged with their old and new state.
 */
package com.evdedex.mobile.android.service;

import com.evdedex.mobile.android.LPMobileLog;

/**
 * 
 * This class holds all the required state that need to be handle throughout
 * the EvdeDex Mobile SDK lifeCycle
 * 
 */
public class StateHandler {
	
	/**
	 * The chatWindowActivity and chatAlertActivity fields both use these values.
	 */
	public static enum ActivityState{
		ON_CREATE,FOREGROUND,BACKGROUND,DESTROY
	}
	
	/**
	 * Indicate the service mode 
	 *
	 */
	public static enum SupportTabState{
		NOT_INIT, OFF_SCREEN , ON_SCREEN , ANIMATING
	}
	/**
	 * The visit life cycle of the EvdeDex service
	 *
	 */
	public static enum VisitLifeCycle{
		VISIT_INIT , VISIT_LAUNCHING , VISIT_LAUNCHED , VISIT_SUSPENDED
	}
	/**
	 * The visit chat life cycle
	 *
	 */
	public static enum ChatLifeCycle{
		NOT_IN_CHAT,TAB_CLICK, SHOW_CHAT_FAILED_ALERT, PRE_CHAT_SURVEY, CHAT_CONNECTION_ESTABLISH, WAITING_AGENT_ACCEPT, IN_CHAT, CHAT_ENDED, POST_CHAT_SURVEY, NETWORK_DISCONNECTED
	}
	
	public static enum TabSetting {
		NEVER, IN_SESSION, ALWAYS
	}
	
	public static enum TabState {
		ON, OFF, ANIMATING_ON, ANIMATING_OFF
	}
	
	/**
	 * Starting values: the visit is VISIT_INIT, there is no chat, the tab is OFF with setting
	 * NEVER, and both tracked activities count as DESTROY until a setter reports otherwise.
	 */
	private static VisitLifeCycle visitLifeCycle = VisitLifeCycle.VISIT_INIT;
	private static ActivityState chatWindowActivity = ActivityState.DESTROY;
	private static ActivityState chatAlertActivity = ActivityState.DESTROY;
	private static boolean autoRestartChatActivity = false;
	private static SupportTabState supportTabState = SupportTabState.NOT_INIT;
	private static ChatLifeCycle chatLifecycle = ChatLifeCycle.NOT_IN_CHAT;
	private static TabSetting tabSetting = TabSetting.NEVER;
	private static TabState tabState = TabState.OFF;
	/**
	 * Only setInChat sets this to true and only setEndChat sets it to false, so it stays in step
	 * with chatLifecycle only when callers use those two methods.
	 */
	private static boolean inActiveChat = false;
	private static boolean overlayActivityUp = false;
	private static boolean chatDisabledByAPI = false;
	private static boolean chatAlertPending = false;
	
	public static VisitLifeCycle getVisitLifeCycle()
	{
		return visitLifeCycle;
	}
	public static void setVisitLifeCycle(VisitLifeCycle newState){
		// newState.name() runs before the assignment, so a null argument throws
		// NullPointerException and leaves the old state in place. As a result, visitLifeCycle is
		// never null.
		LPMobileLog.d( "In setVisitLifeCycle - old State: " + visitLifeCycle.name() + ", new state: " + newState.name());
		visitLifeCycle = newState;
	}
	
	public static ActivityState getChatWindowActivity()
	{
		return chatWindowActivity;
	}
	public static void setChatWindowActivity(
			ActivityState chatWindowActivity)
	{
		StateHandler.chatWindowActivity = chatWindowActivity;
	}
	
	public static boolean getAutoRestartChatActivity() {
		return autoRestartChatActivity;
	}
	public static void setAutoRestartChatActivity(boolean autoRestartChatActivity) {
		StateHandler.autoRestartChatActivity = autoRestartChatActivity;
	}
	public static ActivityState getChatAlertActivity()
	{
		return chatAlertActivity;
	}
	public static void setChatAlertActivity(
			ActivityState chatAlertActivity)
	{
		StateHandler.chatAlertActivity = chatAlertActivity;
	}
	
	public static SupportTabState getSupportTabState() {
		return supportTabState;
	}
	public static void setSupportTabState(SupportTabState state) {
		supportTabState = state;
	}
	public static ChatLifeCycle getChatLifecycle() {
		return chatLifecycle;
	}
	public static void setChatLifecycle(ChatLifeCycle lifecycle) {
		// As in setVisitLifeCycle, a null lifecycle throws at lifecycle.name() before anything is
		// stored. This keeps chatLifecycle non-null for the logging in setInChat and setEndChat.
		LPMobileLog.d( "In setVisitLifeCycle - old State: " + chatLifecycle.name() + ", new state: " + lifecycle.name());
		chatLifecycle = lifecycle;
	}
	public static TabSetting getTabSetting() {
		return tabSetting;
	}
	public static void setTabSetting(TabSetting tabSetting) {
		StateHandler.tabSetting = tabSetting;
	}
	public static TabState getTabState() {
		return tabState;
	}
	public static void setTabState(TabState tabState) {
		StateHandler.tabState = tabState;
	}
	public static boolean isInActiveChat() {
		return inActiveChat;
	}
	public static boolean isOverlayActivityUp() {
		return overlayActivityUp;
	}
	public static void setOverlayActivityUp(boolean overlayActivityUp) {
		StateHandler.overlayActivityUp = overlayActivityUp;
	}

	
	/**
	 * Sets the flag and the lifecycle together. Calling setChatLifecycle(IN_CHAT) alone would
	 * leave isInActiveChat() returning false.
	 */
	public static void setInChat(){
		LPMobileLog.d( "In setVisitLifeCycle - old State: " + chatLifecycle.name() + ", new state: " + ChatLifeCycle.IN_CHAT.name());
		inActiveChat = true;
		chatLifecycle = ChatLifeCycle.IN_CHAT;
	}
	
	/**
	 * The chat ends in CHAT_ENDED, not NOT_IN_CHAT, so callers can still tell a finished chat from
	 * one that never started. inActiveChat is cleared in the same call.
	 */
	public static void setEndChat(){
		LPMobileLog.d( "In setVisitLifeCycle - old State: " + chatLifecycle.name() + ", new state: " + ChatLifeCycle.CHAT_ENDED.name());
		inActiveChat = false;
		chatLifecycle = ChatLifeCycle.CHAT_ENDED;
	}
	public static boolean isChatAlertPending() {
		return chatAlertPending;
	}
	public static void setChatAlertPending(boolean chatAlertPending) {
		StateHandler.chatAlertPending = chatAlertPending;
	}
	public static boolean isChatDisabledByAPI() {
		return chatDisabledByAPI;
	}
	public static void setChatDisabledByAPI(boolean chatDisabledByAPI) {
		StateHandler.chatDisabledByAPI = chatDisabledByAPI;
	}

}
