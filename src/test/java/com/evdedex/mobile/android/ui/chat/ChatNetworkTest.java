package com.evdedex.mobile.android.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.evdedex.mobile.android.ChatHost;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;
import com.evdedex.mobile.android.ui.ChatAlertActivity;

import host.Host;
import host.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The network lost and regained during a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatNetworkTest {

	@Test
	public void lostNetworkClosesTheChatWithAnAlertAndItsReturnReconnects() {
		ChatHost.startApp();
		ChatMainActivity chat = ChatHost.openChat();
		String id = SdkServer.lastEngagementId();
		((EditText) chat.findViewById(5)).setText("Hello");
		chat.findViewById(6).performClick();
		SdkServer.accept(id);
		assertTrue(Host.await(StateHandler::isInActiveChat, 5000));

		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the device offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		// The lost network breaks the open stream (on the JVM, disconnect() would wait for it).
		SdkServer.dropStreams(id);
		// The stream must be down before the broadcast, as on a device where the connection drops
		// first.
		assertTrue(Host.await(() -> ChatConnectionHandler.getChatConnectionState() == ChatConnectionHandler.DISCONNECTED, 5000));
		// The no-connectivity broadcast brings up the "Network disconnected" alert and sets
		// NETWORK_DISCONNECTED.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertTrue(Host.await(() -> Host.top() instanceof ChatAlertActivity, 5000));
		assertEquals("Network disconnected", shadowOf(ChatHost.dialog()).getTitle());
		assertEquals(StateHandler.ChatLifeCycle.NETWORK_DISCONNECTED, StateHandler.getChatLifecycle());
		assertFalse(NetworkConnectionHandler.getInstance().isOnline());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		// A fresh handler still reads the last event id, so it outlives the instance; it must not
		// be "0", meaning events were already received.
		String lastSeen = new ChatConnectionHandler(new ChatManager(null)).getLastEventId();
		assertNotEquals("0", lastSeen);
		// The reconnect sends that same id to the server before the state is OPEN again.
		assertTrue(Host.await(() -> lastSeen.equals(SdkServer.lastEventIdSeen(id))
				&& ChatConnectionHandler.getChatConnectionState() == ChatConnectionHandler.OPEN, 5000));
		assertTrue(NetworkConnectionHandler.getInstance().isOnline());
	}
}
