/*
 * Drives a chat session from the host app: it picks the chat host from the stored environment
 * flag, opens the connection on a worker thread, and launches either the chat window or a failure
 * alert. It also posts and clears the chat notification. Callers enter through startNewChatSession
 * or resumeChatSession, and both lead into beginSession and then init for the connection. Shared
 * state sits mainly in StateHandler flags (chat lifecycle, alert pending, auto restart, overlay
 * up) and in the static ChatConnectionHandler state, which onNetworkStateChange moves between
 * DISCONNECTED and OPEN. Localized strings load lazily once per instance, and getStringMsg reads
 * them back for notification text.
 */
package com.evdedex.mobile.android.service.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.LPMobileProperties;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.networking.NetworkCallback;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.LPMobileDelegateAPI;
import com.evdedex.mobile.android.service.LPMobileEndChatCallback;
import com.evdedex.mobile.android.service.LPMobilePreferences;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.visit.TabOverlayHandler;
import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.ChatAlertActivity;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.evdedex.mobile.android.ui.chat.ChatWindowManage;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class ChatService implements NetworkCallback {

	static String bundleID;
	private static boolean bootstrap = false;
	private ChatMainActivity chatMainActivity;
	private ChatManager chatManager = null;
	private ChatConnectionHandler chatConnectionHandler = null;

	/**
	 * Set true only by createNewMsgNotification; resume, the end and network notifications, and
	 * showPendingAlerts all reset it to false.
	 */
	private boolean chatMessagesPending = false;
	private Activity currentAppActivity;
	LPMobileAppSettings appSettings = new LPMobileAppSettings();
	LPMobileEnvironment env = new LPMobileEnvironment();
	/**
	 * Passed with env to createChatConnection in init; nothing in this class adds entries.
	 */
	Map<String, Object> extras = new HashMap<String, Object>();
	private Activity activity;
	private LocalizedStrings localizedStrings;
	/**
	 * One fixed id is shared by createNotification and removeAllNotifications, so each new
	 * notification replaces the previous one and a single cancel clears it.
	 */
	private final int notificationId = 1212212;


	/**
	 * Bound to the looper of the thread that constructs the service; endChatSessionByApp posts its
	 * 2000 ms timeout here.
	 */
	public Handler serviceHandler = new Handler();
	
	/**
	 * Loads settings and fills env, then wires a ChatManager for the production or staging chat
	 * domain, chosen by the stored environment flag, to a new ChatConnectionHandler; no connection
	 * opens until init runs.
	 */
	ChatService(Activity parent) {
		this.activity = parent;

		LPMobilePreferences.load(parent, appSettings);

		updateEnv(parent, env);
		// The static flag lets only the first instance in the process set bundleID, so later
		// parents never overwrite it.
		if (!bootstrap) {
			bundleID = parent.getApplication().getPackageName();
			LPMobileLog.d("App bundleID " + bundleID);
			bootstrap = true;
		}
		String host;
		if (ServicesSharedPreferences.retrieveIsProductionEnv(parent)) {
			host = LPMobileProperties.getChatProdDomain();
		} else {
			host = LPMobileProperties.getChatStagDomain();
		}

		chatManager = new ChatManager(host);
		chatConnectionHandler = new ChatConnectionHandler(chatManager);
		// Prepares the shared network watcher so init can later register this service for state
		// changes.
		NetworkConnectionHandler.getInstance().init(parent);


	}

	public void setChatMainActivity(ChatMainActivity chatMainActivity){
		this.chatMainActivity = chatMainActivity;
	}

	public ChatMainActivity getChatMainActivity(){
		return this.chatMainActivity;
	}

	/**
	 * Skips the visit and network checks of startNewChatSession and does not move the lifecycle to
	 * TAB_CLICK; beginSession's own guards still apply.
	 */
	public void resumeChatSession() {
		chatMessagesPending = false;
		LPMobileLog.d("<CHAT SERVICE> In resumeChatSession - resume existing chat session");
		beginSession();
	}

	public void startNewChatSession() {
		// When the compatibility check fails, nothing happens: no session opens and no alert is
		// shown.
		if (ServiceHelper.compatibilityCheck(activity.getResources())) {
			// For example, with the visit launched but the device offline and the lifecycle not
			// NETWORK_DISCONNECTED, control takes the else branch and shows the failed-connection
			// alert.
			if ((StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED
					|| StateHandler.isInActiveChat())
					&& (NetworkConnectionHandler.getInstance().isOnline()
					|| StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.NETWORK_DISCONNECTED)) {
				//start new chat session only if the visit request succeeded or a chat is active,
				//and the network is available or already known to be disconnected
				StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.TAB_CLICK);
				LPMobileLog.i("<CHAT SERVICE> ChatService.startNewChatSession - Start new chat session");
				beginSession();
			} else {
				LPMobileLog.d("<CHAT SERVICE> In beginSession - Show failed chat connection alert - visit request failed or network disconnect");
				StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
				handleTab();
				// The alert reads its words through these strings: load them as beginSession does,
				// or the default set while none are stored yet (before any visit launched).
				if (this.localizedStrings == null) {
					this.localizedStrings = ServicesSharedPreferences.retrieveLocalizedString(activity);
					if (localizedStrings == null || localizedStrings.getStringsMap().isEmpty()) {
						this.localizedStrings = LocalizedStringsHandler.buildDefaultLocalizedStrings(activity);
					}
				}
				Intent chatAlertIntent = new Intent(activity
						.getApplicationContext(), ChatAlertActivity.class);
				// The flag is set before launch; showPendingAlerts clears the same flag whenever
				// it raises an alert.
				StateHandler.setChatAlertPending(true);
				activity.startActivity(chatAlertIntent);
			}
		}
	}

	/**
	 * Returns early in two cases: the chat window is already open or starting (activityState above
	 * STATE_SUSPENDED), or no localized strings are stored. In both cases no connection is started and no
	 * activity is launched.
	 */
	private void beginSession() {

		LPMobileLog.d("<CHAT SERVICE> In beginSession - start chat session");
		if(this.chatMainActivity != null  &&
				this.chatMainActivity.activityState.get() > ChatMainActivity.STATE_SUSPENDED){
			LPMobileLog.d("<CHAT SERVICE> In beginSession - Stop opening new chat session, Chat window is up or init - state: " + this.chatMainActivity.activityState.get());
			return;
		}

		// The strings are fetched once per instance, once read. An empty map counts as a failure and
		// is not kept, so the chat window never opens without text for its labels.
		if(this.localizedStrings == null){
			this.localizedStrings = ServicesSharedPreferences.retrieveLocalizedString(activity);
			if(localizedStrings == null || localizedStrings.getStringsMap().isEmpty()){
				LPMobileLog.d("<CHAT SERVICE> In beginSession - Stop opening new chat session, failed to retrieve the localized strings");
				this.localizedStrings = null;
				return;
			}
		}

		// init returns at once and connects on a worker thread, so the chat window below launches
		// before the connection is up.
		init();

		StateHandler.setOverlayActivityUp(true);

		handleTab();

		Intent intent = new Intent(activity.getApplicationContext(), ChatMainActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Unlike the end and network variants, which clear auto restart and mark an alert pending for
	 * showPendingAlerts, this one sets auto restart and leaves the alert flag alone.
	 */
	public void createNewMsgNotification(){

		chatMessagesPending = true;
		StateHandler.setAutoRestartChatActivity(true);
		createNotification(LocalizedStringsHandler.getStringMsg("AppNotification.NewMessageTitleStr"), LocalizedStringsHandler.getStringMsg("AppNotification.NewMessageBodyStr"));
	}

	public void createEndChatNotification(){

		chatMessagesPending = false;
		StateHandler.setChatAlertPending(true);
		StateHandler.setAutoRestartChatActivity(false);
		createNotification(LocalizedStringsHandler.getStringMsg("AppNotification.ChatEndTitleStr"), LocalizedStringsHandler.getStringMsg("AppNotification.ChatEndBodyStr"));
	}

	public void createNetworkDisconnectNotification(){

		chatMessagesPending = false;
		StateHandler.setChatAlertPending(true);
		StateHandler.setAutoRestartChatActivity(false);
		createNotification(LocalizedStringsHandler.getStringMsg("AppNotification.NetworkTitleStr"), LocalizedStringsHandler.getStringMsg("AppNotification.NetworkBodyStr"));
	}
	
	/**
	 * Tapping reopens the class of the last app activity, and CLEAR_TOP with SINGLE_TOP brings an
	 * existing instance forward instead of stacking a new one. getLastAppActivity must not return
	 * null here. Callers pass text from getStringMsg, so with no strings loaded the title and body
	 * are empty.
	 */
	private void createNotification(String title, String msg) {
		LPMobileLog.i("<CHAT SERVICE> ChatService.createNotification - Create new notification for: " + title);
		Intent notificationIntent = new Intent(this.activity, ApplicationLifecycleHandler.getLastAppActivity().getClass());
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this.activity, 0, notificationIntent, 0);

		NotificationManager nm = (NotificationManager) activity.
				getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.activity);

		builder.setContentIntent(contentIntent)
			.setContentTitle(title)
			.setContentText(msg)
			.setSmallIcon(activity.getApplicationInfo().icon)
			.setTicker(title)
	                .setAutoCancel(true);
        Notification n = builder.getNotification();

		nm.notify(notificationId, n);
	}

	/**
	 * Cancels only the one notification posted under notificationId.
	 */
	public void removeAllNotifications(){
		if(Context.NOTIFICATION_SERVICE!=null){
			LPMobileLog.i("<CHAT SERVICE> ChatService.removeAllNotifications - Remove all notification");
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager nMgr = (NotificationManager) activity.getSystemService(ns);
			nMgr.cancel(notificationId);
		}
	}

	/**
	 * Connects only while ChatConnectionHandler reports disconnected, so a resumed session reuses
	 * a live connection. The worker registers for network changes only after createChatConnection
	 * returns, so network events before then never reach onNetworkStateChange.
	 */
	private void init() {

		if(ChatConnectionHandler.isChatDisconnected()){

			final ChatService service = this;
			final Thread t = new Thread(new Runnable() {

				public void run() {
					chatConnectionHandler.createChatConnection(env, extras, ServicesSharedPreferences.
							retrieveVisitId(activity));
					NetworkConnectionHandler.getInstance().register(service);
				}
			});
			t.start();
		}
	}



	public ChatManager getChatManager() {
		return this.chatManager;
	}

	/**
	 * endChatSessionByApp treats a null result as no chat to end.
	 */
	public ChatWindowManage getChatWindowManage(){
		return this.chatManager.getCallback();
	}

	/**
	 * Unregisters from network events first, so a connect event cannot start a reconnect during
	 * teardown. It then clears the draft text, ends the chat, and stops the service named by the
	 * parent activity's intent; the result is only logged.
	 */
	void stopService() {
		NetworkConnectionHandler.getInstance().unregister(this);
		chatManager.setTextInProgress("");

		chatManager.endChatService();

		boolean success = activity.stopService(activity.getIntent());
		LPMobileLog.d("Stop the chat service, success = " + success);
	}

	/**
	 * A package name stored in shared preferences overrides the activity's own, and the device id
	 * is the platform ANDROID_ID.
	 */
	static void updateEnv(Activity parent, LPMobileEnvironment env) {
		env.setPlatform("Android");
		String packageName = ServicesSharedPreferences.retrievePackageName(parent);
		if(packageName != null)
			env.setAppID(packageName);
		else
			env.setAppID(parent.getPackageName());
		env.setDeviceID(Settings.Secure.getString(parent
				.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	private void dumpHeaders(Header[] headers) {
		LPMobileLog.d("Headers count=" + headers.length);
		for (Header h : headers) {
			LPMobileLog.d("  - " + h.getName() + "/" + h.getValue());
		}
	}

	@Override
	public void onNetworkStateChange(boolean state) {

		LPMobileLog.d("ChatService.onNetworkStateChange - with new state = " + state);
		if(chatConnectionHandler != null) {
			// Connection states as used here: OPEN after a reconnect, CLOSED skips the disconnect
			// handling, DISCONNECTED is set after a network loss. A reconnect is tried only from
			// DISCONNECTED while a chat is active.
			if (state) { //Connect
				if(ChatConnectionHandler.getChatConnectionState() == ChatConnectionHandler.DISCONNECTED
						&& StateHandler.isInActiveChat()){
					Thread reconnectThread = new Thread(new Runnable() {
						@Override
						public void run() {
							LPMobileLog.d("ChatService.onNetworkStateChange - new thread try to reconnect to the chat service");
							chatConnectionHandler.reconnect();
							// Set after reconnect() returns on the worker thread, so for a short
							// time the state still reads DISCONNECTED.
							ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.OPEN);
							handleTab();
						}
					});
					reconnectThread.start();
				}
			} else { //Disconnect
				// Under CLOSED nothing is closed, and the state is not changed to DISCONNECTED.
				if (ChatConnectionHandler.getChatConnectionState() != ChatConnectionHandler.CLOSED) {
					LPMobileLog.d("ChatService.onNetworkStateChange - close all chat network connections and listeners ");
					// Closes connections, tells the manager the network is gone, and only then
					// marks DISCONNECTED, which a later connect event needs before it retries.
					chatConnectionHandler.close();
					chatManager.networkUnavailable();
					ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.DISCONNECTED);
				}
			}
		}
	}

	/**
	 * Clears the flag before launching, so each pending alert is shown once; getChatWindowManage
	 * must return non-null whenever the flag is set.
	 */
	public void showPendingAlerts() {

		if(StateHandler.isChatAlertPending())
		{
			StateHandler.setChatAlertPending(false);
			chatMessagesPending = false;
			getChatWindowManage().startChatAlertActivity();
		}

	}

	/**
	 * Compares seven fields: activity, appSettings, chatConnectionHandler, chatManager, env,
	 * extras and serviceHandler. chatMainActivity, currentAppActivity, localizedStrings and
	 * chatMessagesPending take no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ChatService)) return false;

		ChatService that = (ChatService) o;

		if (activity != null ? !activity.equals(that.activity) : that.activity != null) return false;
		if (appSettings != null ? !appSettings.equals(that.appSettings) : that.appSettings != null) return false;
		if (chatConnectionHandler != null ? !chatConnectionHandler.equals(that.chatConnectionHandler) : that.chatConnectionHandler != null)
			return false;
		if (chatManager != null ? !chatManager.equals(that.chatManager) : that.chatManager != null) return false;
		if (env != null ? !env.equals(that.env) : that.env != null) return false;
		if (extras != null ? !extras.equals(that.extras) : that.extras != null) return false;
		if (serviceHandler != null ? !serviceHandler.equals(that.serviceHandler) : that.serviceHandler != null)
			return false;

		return true;
	}

	/**
	 * Folds the same seven fields as equals with the usual multiplier of 31, counting a null field
	 * as 0, so equal services hash equally.
	 */
	@Override
	public int hashCode() {
		int result = chatManager != null ? chatManager.hashCode() : 0;
		result = 31 * result + (chatConnectionHandler != null ? chatConnectionHandler.hashCode() : 0);
		result = 31 * result + (activity != null ? activity.hashCode() : 0);
		result = 31 * result + (appSettings != null ? appSettings.hashCode() : 0);
		result = 31 * result + (env != null ? env.hashCode() : 0);
		result = 31 * result + (extras != null ? extras.hashCode() : 0);
		result = 31 * result + (serviceHandler != null ? serviceHandler.hashCode() : 0);
		return result;
	}

    /**
     * Returns the parent given to the constructor, not currentAppActivity.
     */
    public Activity getMainAppActivity(){
        return this.activity;
    }

	public Activity getCurrentAppActivity() {
		return currentAppActivity;
	}

	public void setCurrentAppActivity(Activity currentAppActivity) {
		this.currentAppActivity = currentAppActivity;
	}

	public LocalizedStrings getLocalizedStrings() {
		return this.localizedStrings;
	}

	/**
	 * Does nothing while VisitService has no tab overlay handler.
	 */
	private void handleTab(){

		TabOverlayHandler tabOverlayHandler = VisitService.getTabOverlayHandler();
		if(tabOverlayHandler != null){
			tabOverlayHandler.handleTab();
		}
	}

	/**
	 * With no window manager, the callback reports true at once. Otherwise the end request is sent
	 * without an alert and the delegate, if set, gets onEndChat(true). A 2000 ms timer on
	 * serviceHandler then calls callback.handle(false).
	 */
	public void endChatSessionByApp(final LPMobileEndChatCallback callback) {
		if(getChatWindowManage()!= null) {
			getChatWindowManage().endChatSessionNoAlert(callback);
			LPMobileDelegateAPI delegate = ChatServiceFactory.getInstance().getDelegateAPI();
			if(delegate != null){
				LPMobileLog.d("<Delegate Method> set onEndChat by the visitor");
				delegate.onEndChat(true);
			}
			serviceHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LPMobileLog.d("Failed to get response from endChatSessionByApp - call the callback.onFailed");
					callback.handle(false);
				}
			}, 2000);
		}else{
			callback.handle(true);
		}
	}

}
