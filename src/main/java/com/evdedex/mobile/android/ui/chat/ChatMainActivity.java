/*
 * Hosts the chat window and keeps one instance running through a static counter that is shared by
 * all instances. onCreate picks one of three paths. A duplicate instance finishes itself. If a
 * chat alert is pending while the app is stopped, it relaunches the last app activity. Otherwise
 * it registers with the chat service, builds a root layout, starts a ChatWindowManage session and
 * sets the chat lifecycle. The later lifecycle callbacks copy the activity's visibility into
 * activityState and StateHandler, and onDestroy resets them only when the last instance goes.
 */
package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ActivityState;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;
import com.evdedex.mobile.android.service.chat.ChatService;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;

import java.util.concurrent.atomic.AtomicInteger;

public class ChatMainActivity extends Activity {

	public static final int STATE_SUSPENDED = 0;
	public static final int STATE_UP = 1;
	public static final int STATE_DOWN = -1;
	public static final int STATE_INIT = 2;

	/**
	 * Every onCreate increments this, including instances that finish at once, and onDestroy
	 * decrements it.
	 */
	private static int numInstances = 0;

	private ChatWindowManage chatWindowManager;

	// Stores the state of the activity (UP, DOWN, SUSPENDED, INIT)
	public AtomicInteger activityState = new AtomicInteger(STATE_DOWN);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keep track of the activity instances running (should be 0 or 1)
		numInstances++;

		ChatService chatService = ChatServiceFactory
				.getInstance().getChatService(this);
		// Notifications are cleared before the branch, so even a duplicate instance that is about
		// to finish clears them.
		chatService.removeAllNotifications();

		// For example, a second launch while one is open makes the counter 2. That instance
		// finishes, and its onDestroy brings the counter back to 1, so cleanup is skipped.
		if (numInstances > 1) { // Don't open this activity if there is already
			// one shown. Finish this one instead
			LPMobileLog
					.d("<CREATE CHAT ACTIVITY> An instance of the activity is already running - terminating this one");
			StateHandler.setAutoRestartChatActivity(false);
			StateHandler.setOverlayActivityUp(true);
			finish();

		} else if (StateHandler.isChatAlertPending()
				&& ApplicationLifecycleHandler.isApplicationStopped()) {
			// If we have a pending chat alert, restart the app so it can be shown

			LPMobileLog
					.d("<CREATE CHAT ACTIVITY> There is pending Agent End alert - restarting the app and show the alert, ChatLifecycle state"
							+ StateHandler.getChatLifecycle());
			// The intent targets the class of the last app activity. FLAG_ACTIVITY_SINGLE_TOP
			// reuses that activity if it is already on top instead of stacking a new copy.
			Intent intent = new Intent(ApplicationLifecycleHandler
					.getLastAppActivity().getApplicationContext(),
					ApplicationLifecycleHandler.getLastAppActivity()
							.getClass());
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();

		} else {

			chatService.setChatMainActivity(this);
			StateHandler.setChatWindowActivity(ActivityState.ON_CREATE);

			// STATE_INIT holds only while the view and session are set up. It becomes STATE_UP
			// once beginSession returns.
			activityState.getAndSet(STATE_INIT);
			LinearLayout ll = new LinearLayout(this);
			ViewGroup.LayoutParams llp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ll.setLayoutParams(llp);
			ll.setId(1002);
			setContentView(ll);

			// Each new instance replaces the handler stored on the shared chat service.
			chatService.serviceHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					Toast.makeText(ChatMainActivity.this, "foobar ",
							Toast.LENGTH_SHORT).show();
				}
			};

			// onResume and onBackPressed call this manager, and this branch is the only place it
			// is assigned.
			if (chatWindowManager == null) {
				chatWindowManager = new ChatWindowManage(this,
						chatService.getChatManager());
			}

			LPMobileLog.d("<START CHAT ACTIVITY> Start chat");
			chatWindowManager.beginSession();
			activityState.getAndSet(STATE_UP);
			StateHandler.setChatWindowActivity(ActivityState.FOREGROUND);
			// An existing active chat resumes as IN_CHAT. Otherwise the lifecycle starts at the
			// connection step.
			if (StateHandler.isInActiveChat()) {
				StateHandler.setChatLifecycle(ChatLifeCycle.IN_CHAT);

			} else {
				StateHandler
						.setChatLifecycle(ChatLifeCycle.CHAT_CONNECTION_ESTABLISH);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		activityState.getAndSet(STATE_UP);
		ChatServiceFactory.getInstance()
				.getChatService(this)
				.removeAllNotifications();

		StateHandler.setOverlayActivityUp(true);
		chatWindowManager.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		chatWindowManager.onBackKeyPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		StateHandler.setChatWindowActivity(ActivityState.BACKGROUND);
		// onPause sets the same values, so either callback marks the activity suspended, and
		// onResume restores STATE_UP.
		activityState.getAndSet(STATE_SUSPENDED);

	}

	@Override
	protected void onPause() {
		super.onPause();
		StateHandler.setChatWindowActivity(ActivityState.BACKGROUND);
		activityState.getAndSet(STATE_SUSPENDED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		numInstances--;
		// Shared StateHandler flags are reset only when no instance is left, so a finishing
		// duplicate leaves them as they were.
		if (numInstances == 0) {
			StateHandler.setOverlayActivityUp(false);
			StateHandler.setChatWindowActivity(ActivityState.DESTROY);
			activityState.getAndSet(STATE_DOWN);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Passing zero for both animations turns off the exit transition for every finish,
		// including the early finishes in onCreate.
		overridePendingTransition(0, 0);
	}
}
