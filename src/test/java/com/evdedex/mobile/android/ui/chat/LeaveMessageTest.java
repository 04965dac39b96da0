package com.evdedex.mobile.android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.evdedex.mobile.android.ChatHost;
import com.evdedex.mobile.android.service.StateHandler;

import host.Host;
import host.SdkServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The offline survey's leave-message form. */
@RunWith(RobolectricTestRunner.class)
public class LeaveMessageTest {

	@Test
	public void offlineSurveyFormNeedsAnEmailAndPostsTheFeedback() throws Exception {
		ChatHost.startApp();
		ChatMainActivity chat = ChatHost.openChat();
		String id = SdkServer.lastEngagementId();
		((EditText) chat.findViewById(5)).setText("I need help");
		chat.findViewById(6).performClick();
		// The offline survey swaps the chat for the leave-message form and sets POST_CHAT_SURVEY.
		SdkServer.offlineSurvey(id);
		assertTrue(Host.await(() -> ChatHost.texts(chat).contains("Leave a message"), 5000));
		assertEquals(StateHandler.ChatLifeCycle.POST_CHAT_SURVEY, StateHandler.getChatLifecycle());

		// Sending without an email only shows a toast; nothing is posted.
		ChatHost.click(chat, "Send");
		assertEquals("Please enter your email address.", ShadowToast.getTextOfLatestToast());
		ChatHost.view(chat, "Email address").setText("me@example.com");
		ChatHost.click(chat, "Send");
		assertTrue(Host.await(() -> !SdkServer.feedback(id).isEmpty(), 5000));
		JSONObject feedback = SdkServer.feedback(id).get(0);
		assertEquals("me@example.com", feedback.getString("email_address"));
		// The message is the line the visitor typed in the chat.
		assertEquals("I need help", feedback.getString("message"));
		assertTrue(Host.await(() -> ChatHost.dialog() != null && ChatHost.dialog().isShowing(), 5000));
		assertEquals("Message sent", shadowOf(ChatHost.dialog()).getTitle());
		assertEquals("Thank you, your message has been sent.", shadowOf(ChatHost.dialog()).getMessage());
	}
}
