package com.fenbedor.mobile;

import static org.junit.Assert.assertTrue;

import com.cydetia.safeguardindia.Main;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import host.Host;
import host.SdkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a class of its own: the visit's saved strings must belong to this process's first visit. */
@RunWith(RobolectricTestRunner.class)
public class LpBeginChatTest {

	@Test
	public void lpBeginChatOpensTheChat() {
		// The server runs before the launch so the visit made at launch reaches it.
		SdkServer.start();
		Host.reset();
		Main main = Host.launch(Main.class, Host.launcherIntent());
		// the visit launched and its answer applied (the chat reads the strings the visit saved)
		assertTrue(Host.await(() -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED
				&& ServicesSharedPreferences.retrieveLocalizedString(main) != null, 10000));
		// Begun only once the visit's strings are saved, since the chat window reads them.
		MobileActivity.lpBeginChat();
		assertTrue(Host.await(() -> Host.top() instanceof ChatMainActivity, 10000));
		SdkServer.stop();
	}
}
