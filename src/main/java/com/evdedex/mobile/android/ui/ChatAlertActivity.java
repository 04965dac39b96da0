/*
 * Shows a one-button alert in its own activity when the chat has ended, the network dropped, or a
 * chat failed to start while the chat was in the background, picking the title and body from the
 * chat lifecycle held in StateHandler. onCreate turns away a second launch while StateHandler
 * marks an alert activity as FOREGROUND; otherwise it records itself as FOREGROUND and as an
 * overlay, then shows the dialog. Closing the dialog runs onAlertClose, which finishes the
 * activity once and resets the shared chat state to NOT_IN_CHAT. onStart relaunches the last app
 * activity when the application is stopped and marks the alert as pending. The isAlertClose flag
 * links onAlertClose and onDestroy, so only one of them writes DESTROY for a given instance.
 */
package com.evdedex.mobile.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.VisitService;

public class ChatAlertActivity extends Activity {

	/**
	 * Set once onAlertClose has run, so a second close (button click followed by dismiss) does not
	 * call finish() again; also set by a launch that exits because another alert is alive.
	 */
	boolean isAlertClose = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only one alert activity may be alive at a time
		if (StateHandler.getChatAlertActivity() == StateHandler.ActivityState.FOREGROUND) {
			LPMobileLog.d("<CHAT ALERT ACTIVITY> Exit this activity - there is already chatAlertActivity alive " +
				" - status: " + StateHandler.getChatLifecycle());
			isAlertClose = true;
			finish();
			return;
		}

		// Recorded before the dialog is shown, so a launch that arrives while this one is up sees
		// FOREGROUND at the check above and exits.
		StateHandler.setChatAlertActivity(StateHandler.ActivityState.FOREGROUND);
		StateHandler.setOverlayActivityUp(true);

		// Show alert according to chat status
		switch (StateHandler.getChatLifecycle()) {
			case CHAT_ENDED: {
				LPMobileLog.d("<START CHAT ALERT ACTIVITY> Handle agent end chat when chat on the background");
				showChatAlert(LocalizedStringsHandler.getStringMsg("ChatAlertView.SessionEndedAlertTitleStr"),
						LocalizedStringsHandler.getStringMsg("ChatAlertView.SessionEndedAlertBodyStr"),
						LocalizedStringsHandler.getStringMsg("ChatAlertView.DismissAlertButtonStr"));
				break;
			}

			case NETWORK_DISCONNECTED: {
				LPMobileLog.d("<START CHAT ALERT ACTIVITY> Handle network disconnection when chat on the background");
				showChatAlert(LocalizedStringsHandler.getStringMsg("ChatAlertView.NetworkDisconnectAlertTitleStr"),
						LocalizedStringsHandler.getStringMsg("ChatAlertView.NetworkDisconnectAlertBodyStr"),
						LocalizedStringsHandler.getStringMsg("ChatAlertView.DismissAlertButtonStr"));
				break;
			}

			case SHOW_CHAT_FAILED_ALERT:{
				LPMobileLog.d("<START CHAT ALERT ACTIVITY> Handle chat connection failed when chat on the background");
				showChatAlert(LocalizedStringsHandler.getStringMsg("ChatAlertView.ChatErrorAlertTitleStr"),
						LocalizedStringsHandler.getStringMsg("ChatAlertView.ChatStartFailedAlertBodyStr"),
						LocalizedStringsHandler.getStringMsg("ChatAlertView.DismissAlertButtonStr"));
				break;
			}

			// Any other lifecycle has nothing to show, so the activity closes at once through the
			// same cleanup as a dismissed dialog, which also sets the lifecycle to NOT_IN_CHAT.
			default: {
				LPMobileLog.d("<START CHAT ALERT ACTIVITY> Failed to handle chat status in the chat main activity - status: " +
					StateHandler.getChatLifecycle());
				onAlertClose();
				break;
			}
		}
	}


	/**
	 * Both the positive button and dismissal lead to onAlertClose; a button click also dismisses
	 * the dialog, so onAlertClose usually runs twice for one close.
	 */
	private void showChatAlert(final String title, final String text, final String buttonText) {

		// Cleared so that the first close finishes the activity.
		isAlertClose = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ChatAlertActivity.this).setMessage(text).setTitle(title).
						setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								onAlertClose();
							}
						});

				// The dismiss listener goes on the dialog that show() returns, so it covers back
				// presses and outside touches as well as the dismissal after a click.
				AlertDialog alertDialog = dialog.show();
				alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						onAlertClose();
					}
				});
			}
		});
	}

	/**
	 * Only the first call finishes the activity, but every call resets the shared state, so a
	 * repeat call rewrites the same values.
	 */
	private void onAlertClose() {
		if (!isAlertClose) {
			finish();
		}

		StateHandler.setChatAlertActivity(StateHandler.ActivityState.DESTROY);
		StateHandler.setChatLifecycle(StateHandler.ChatLifeCycle.NOT_IN_CHAT);
		StateHandler.setOverlayActivityUp(false);
		StateHandler.setChatAlertPending(false);

		// Set after the finish check so that the check sees the value from before this call;
		// onDestroy then leaves the activity state alone.
		isAlertClose = true;

		// Runs after the lifecycle has been set to NOT_IN_CHAT above, so updateTabState sees the
		// chat as over.
		if (StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_SUSPENDED) {
			LPMobileLog.d("Ending chat and visit in suspended state - hide tab and make sure the visit is still alive");
			VisitService.updateTabState();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Relaunch the underlying application if it was stopped, keeping the alert pending
		if (ApplicationLifecycleHandler.isApplicationStopped()) {
			StateHandler.setChatAlertPending(true);
			LPMobileLog.d("<START CHAT ACTIVITY> underlying app is missing, restarting");
			// Targets the class of the last app activity, using its application context;
			// getLastAppActivity must return non-null whenever the application is stopped, or this
			// line throws.
			Intent intent = new Intent(ApplicationLifecycleHandler.getLastAppActivity().getApplicationContext(), ApplicationLifecycleHandler.getLastAppActivity().getClass());
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// MAIN with LAUNCHER makes the start look like a launcher tap, and
			// FLAG_ACTIVITY_SINGLE_TOP avoids a new instance when that activity is already at the
			// top of its task.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// Marked DESTROY here as well, so a later launch is not refused when the activity is
		// destroyed without the alert being closed. A launch that exited for a live alert leaves
		// that alert's state alone.
		if (!isAlertClose) {
			StateHandler.setChatAlertActivity(StateHandler.ActivityState.DESTROY);
		}

		super.onDestroy();
	}
}
