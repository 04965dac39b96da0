package com.evdedex.mobile.android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.evdedex.mobile.android.ChatHost;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatServiceFactory;

import java.util.List;

import host.Host;
import host.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversation between the visitor and the agent. */
@RunWith(RobolectricTestRunner.class)
public class ChatConversationTest {

	/**
	 * A whitespace-only line is clicked through first: only "Hello" reaches the server, yet
	 * typing_start and typing_stop are each posted once.
	 */
	@Test
	public void linesTypingNoticesAndTheAgentsAccept() {
		ChatHost.startApp();
		ChatMainActivity chat = ChatHost.openChat();
		String id = SdkServer.lastEngagementId();
		EditText input = chat.findViewById(5);
		input.setText("   ");
		chat.findViewById(6).performClick();
		input.setText("Hello");
		chat.findViewById(6).performClick();
		assertTrue(Host.await(() -> SdkServer.advisories(id).size() == 2, 5000));
		assertEquals(List.of("Hello"), SdkServer.lines(id));
		assertEquals(List.of("typing_start", "typing_stop"), SdkServer.advisories(id));
		assertEquals(StateHandler.ChatLifeCycle.WAITING_AGENT_ACCEPT, StateHandler.getChatLifecycle());

		SdkServer.typing(id);
		// The typing notice shows as the first text until the agent's notice replaces it.
		assertTrue(Host.await(() -> ChatHost.texts(chat).get(0).equals("Agent is typing..."), 5000));
		SdkServer.line(id, "Hi, I am Ann", "Ann", "L1");
		// The same line sent twice with the same id L1 is shown only once.
		SdkServer.line(id, "Hi, I am Ann", "Ann", "L1");
		SdkServer.line(id, "How can I help?", "Ann", "L2");
		SdkServer.notice(id, "Ann joined the chat");
		SdkServer.accept(id);
		// The accept moves the lifecycle from WAITING_AGENT_ACCEPT to IN_CHAT.
		assertTrue(Host.await(() -> StateHandler.getChatLifecycle() == StateHandler.ChatLifeCycle.IN_CHAT
				&& ChatHost.texts(chat).get(0).equals("Ann joined the chat"), 5000));
		List<String> texts = ChatHost.texts(chat);
		// Only the last three texts are checked, since the notice sits first.
		assertEquals(List.of("You: Hello", "Ann: Hi, I am Ann", "Ann: How can I help?"), texts.subList(texts.size() - 3, texts.size()));
		assertTrue(StateHandler.isInActiveChat());

		// the transcript is asked for at the visitor's address alone
		ChatServiceFactory.getInstance().getChatService(null).getChatManager().sendEmailChatRequest("visitor@example.com");
		assertTrue(Host.await(() -> !SdkServer.chatHistory(id).isEmpty(), 5000));
		assertEquals("{\"email_addresses\":[\"visitor@example.com\"]}", SdkServer.chatHistory(id).get(0).toString());
	}
}
