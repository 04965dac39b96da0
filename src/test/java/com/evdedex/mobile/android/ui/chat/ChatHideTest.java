package com.evdedex.mobile.android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import com.cydetia.safeguardindia.Main;
import com.evdedex.mobile.android.ChatHost;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.ui.ChatAlertActivity;

import host.Host;
import host.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hiding the chat and coming back to it, and the agent's end in the background. */
@RunWith(RobolectricTestRunner.class)
public class ChatHideTest {

	@Test
	public void hiddenChatReopensNotifiesIsRestoredAndAnEmptyOneCloses() {
		Main main = ChatHost.startApp();
		ChatMainActivity chat = ChatHost.openChat();
		String id = SdkServer.lastEngagementId();
		((EditText) chat.findViewById(5)).setText("Hi");
		chat.findViewById(6).performClick();
		assertTrue(Host.await(() -> SdkServer.lines(id).size() == 1, 5000));
		// Back hides the chat without ending it: a new agent line brings the chat window back on
		// top.
		chat.onBackPressed();
		assertTrue(Host.await(() -> Host.top() == main, 5000));
		SdkServer.line(id, "Are you there?", "Ann", "L1");
		assertTrue(Host.await(() -> Host.top() instanceof ChatMainActivity
				&& ChatHost.texts(Host.top()).contains("Ann: Are you there?"), 5000));

		Host.top().findViewById(4).performClick(); // the hide bar
		assertTrue(Host.await(() -> Host.top() == main, 5000));
		// In the background an agent line posts a "New message" notification instead of reopening
		// the window.
		ChatHost.toBackground(main);
		SdkServer.line(id, "Still there?", "Ann", "L2");
		assertTrue(Host.await(() -> "New message".equals(notification()), 5000));
		// Restarting Main restores the chat window with the line that came in while hidden.
		Host.controllerOf(main).restart().resume();
		assertTrue(Host.await(() -> Host.top() instanceof ChatMainActivity
				&& ChatHost.texts(Host.top()).contains("Ann: Still there?"), 5000));

		ChatHost.toBackground(Host.top());
		// The agent's end in the background only notifies; main stays on top and the alert waits
		// for the app to resume.
		SdkServer.outro(id);
		assertTrue(Host.await(() -> "Chat ended".equals(notification()), 5000));
		assertTrue(Host.top() == main);
		Host.controllerOf(main).restart().resume();
		assertTrue(Host.await(() -> Host.top() instanceof ChatAlertActivity, 5000));
		assertEquals("The agent has ended the chat session.", shadowOf(ChatHost.dialog()).getMessage());
		ChatHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.await(() -> Host.top() == main, 5000));
		ChatHost.awaitClosed(id);

		// A chat with no lines closes when hidden: the lifecycle is back to NOT_IN_CHAT.
		ChatHost.openChat().findViewById(4).performClick();
		assertTrue(Host.await(() -> Host.top() == main, 5000));
		assertEquals(StateHandler.ChatLifeCycle.NOT_IN_CHAT, StateHandler.getChatLifecycle());
	}

	/**
	 * Title of the first posted notification, or null when none is active.
	 */
	private static String notification() {
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return nm.getActiveNotifications().length == 0 ? null
				: String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.title"));
	}
}
