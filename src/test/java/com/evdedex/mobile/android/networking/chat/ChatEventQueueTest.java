package com.evdedex.mobile.android.networking.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.networking.HttpHelper;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import host.Host;
import host.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request queue and the connection states it follows. */
@RunWith(RobolectricTestRunner.class)
public class ChatEventQueueTest {

	@Test
	public void eventsAreDroppedUnlessTheChatIsOpenAndPostedInOrder() {
		SdkServer.start();
		// Synchronized because the callbacks can run on another thread than the one polling the
		// list.
		List<String> outcomes = Collections.synchronizedList(new ArrayList<>());
		HttpHelper queue = new HttpHelper();
		// An event added while the chat is not OPEN is dropped, so "line/dropped" never gets an
		// outcome.
		ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.DISCONNECTED);
		queue.addNewEvent(event("line/dropped", outcomes));
		ChatConnectionHandler.setChatConnectionState(ChatConnectionHandler.OPEN);
		queue.addNewEvent(event("line/first", outcomes));
		queue.addNewEvent(event("advisory/second", outcomes));
		// CHAT_BASE_URL is filled with host:port of the local server.
		queue.SendEventPostRequest(String.format(HttpHelper.CHAT_BASE_URL, "localhost:" + SdkServer.PORT));
		assertTrue(Host.await(() -> outcomes.size() == 2, 5000));
		// unknown engagements answer 404, which counts as an error
		assertEquals(List.of("error line/first", "error advisory/second"), outcomes);
		queue.shutdown();
	}

	@Test
	public void offlineTheChatConnectionFailsWithoutAnIntro() {
		SdkServer.start();
		SdkServer.reset();
		// No active network, set before init reads it, so the handler starts offline.
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NetworkConnectionHandler.getInstance().init(Host.app());
		new ChatConnectionHandler(new ChatManager("localhost:" + SdkServer.PORT))
				.createChatConnection(new LPMobileEnvironment(), new HashMap<>(), null);
		assertEquals(ChatConnectionHandler.FAILED, ChatConnectionHandler.getChatConnectionState());
		assertTrue(ChatConnectionHandler.isChatDisconnected());
		// No engagement was created, so the connection attempt never reached the server.
		assertNull(SdkServer.lastEngagementId());
	}

	private static ChatEvent event(String url, List<String> outcomes) {
		return new ChatEvent("{}", "lp_token=none") {
			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public void doOnSuccess() {
				outcomes.add("ok " + url);
			}

			@Override
			public void doOnError() {
				outcomes.add("error " + url);
			}
		};
	}
}
