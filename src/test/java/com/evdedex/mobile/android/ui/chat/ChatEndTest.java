package com.evdedex.mobile.android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.cydetia.safeguardindia.Main;
import com.evdedex.mobile.android.ChatHost;
import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.ui.ChatAlertActivity;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Ending a chat, by the visitor, by the agent (in the foreground) and by the app. */
@RunWith(RobolectricTestRunner.class)
public class ChatEndTest {

	@Test
	public void visitorAgentAndAppEndTheChat() {
		Main main = ChatHost.startApp();
		ChatMainActivity chat = ChatHost.openChat();
		String first = SdkServer.lastEngagementId();
		ChatHost.click(chat, "End chat");
		AlertDialog confirm = ChatHost.dialog();
		assertEquals("Are you sure you want to end this chat?", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Main is back on top before the server closes the engagement, so awaitClosed waits for
		// that separately.
		assertTrue(Host.await(() -> Host.top() == main, 5000));
		ChatHost.awaitClosed(first);
		// delegate() gathers every onEndChat log of the test, so the agent's end is the second
		// entry.
		assertEquals(List.of("Called onEndChat - end chat by: visitor"), delegate());

		ChatHost.openChat();
		String second = SdkServer.lastEngagementId();
		SdkServer.outro(second);
		assertTrue(Host.await(() -> Host.top() instanceof ChatAlertActivity, 5000));
		assertEquals("The agent has ended the chat session.", shadowOf(ChatHost.dialog()).getMessage());
		assertEquals("Called onEndChat - end chat by: agent", delegate().get(1));
		ChatHost.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.await(() -> Host.top() == main, 5000));
		ChatHost.awaitClosed(second);

		ChatHost.openChat();
		String third = SdkServer.lastEngagementId();
		List<Boolean> answers = new ArrayList<>();
		// The app-side end reports through the callback: TRUE once the window is gone and the
		// server marks the engagement ended.
		EvdeDex.endChatSession(answers::add);
		assertTrue(Host.await(() -> !answers.isEmpty() && Host.top() == main, 5000));
		assertEquals(Boolean.TRUE, answers.get(0));
		assertTrue(SdkServer.isEnded(third));
	}

	/**
	 * The onEndChat messages under the delegate tag, in log order; earlier chats' ends stay in the
	 * list.
	 */
	private static List<String> delegate() {
		List<String> out = new ArrayList<>();
		ShadowLog.getLogsForTag("LPMobileDelegateAPI").forEach(l -> {
			if (l.msg.contains("onEndChat")) {
				out.add(l.msg);
			}
		});
		return out;
	}
}
