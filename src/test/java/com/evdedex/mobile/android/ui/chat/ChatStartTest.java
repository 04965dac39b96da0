package com.evdedex.mobile.android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.cydetia.safeguardindia.Main;
import com.evdedex.mobile.android.ChatHost;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.ui.ChatAlertActivity;
import com.fenbedor.mobile.MobileActivity;

import java.util.List;

import host.Host;
import host.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starting a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatStartTest {

	@Test
	public void failedAlertBeforeAVisitThenTheChatWindowWithItsStream() throws Exception {
		Main main = ChatHost.launchMain();
		// Before a visit is launched, beginning a chat fails with the "Chat error" alert.
		MobileActivity.lpBeginChat();
		assertTrue(Host.await(() -> Host.top() instanceof ChatAlertActivity, 5000));
		AlertDialog alert = ChatHost.dialog();
		// more alerts asked for while it shows: each leaves at once, and the one shown stays the only one
		Activity shown = Host.top();
		// Each pump lets the extra alert start and leave before the next one.
		for (int i = 0; i < 2; i++) {
			main.startActivity(new Intent(main, ChatAlertActivity.class));
			Host.pump();
		}
		assertSame(shown, Host.top());
		assertEquals("Chat error", shadowOf(alert).getTitle());
		assertEquals("The chat could not be started. Please try again later.", shadowOf(alert).getMessage());
		assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.await(() -> Host.top() == main, 5000));

		ChatHost.awaitVisit();
		// a stream that fails to connect once: the window says so and closes, and the next try opens the chat
		SdkServer.failStreams(true);
		MobileActivity.lpBeginChat();
		Host.pump();
		assertTrue(Host.await(() -> ChatHost.dialog().isShowing(), 10000));
		assertEquals(ChatConnectionHandler.FAILED, ChatConnectionHandler.getChatConnectionState());
		// Reset before the next try, else the second chat would fail too.
		SdkServer.failStreams(false);
		assertEquals("Chat error", shadowOf(ChatHost.dialog()).getTitle());
		ChatHost.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(Host.await(() -> Host.top() == main, 5000));
		ChatMainActivity chat = ChatHost.openChat();
		// Texts come in window order, the welcome line last.
		assertEquals(List.of("Powered by Evdedex", "Hide", "Type your message", "Send", "End chat",
				"Welcome! How can we help you today?"), ChatHost.texts(chat));
		String id = SdkServer.lastEngagementId();
		// The intro request carries the id of the visit launched above.
		assertEquals(SdkServer.lastVisitId(), SdkServer.introRequest(id).getString("visit_id"));
		// the stream's reintroed event opens the chat, which then posts its capabilities
		assertTrue(Host.await(() -> !SdkServer.capabilities(id).isEmpty(), 5000));
		// No agent has accepted yet, so the lifecycle stops at CHAT_CONNECTION_ESTABLISH.
		assertEquals(StateHandler.ChatLifeCycle.CHAT_CONNECTION_ESTABLISH, StateHandler.getChatLifecycle());
	}
}
