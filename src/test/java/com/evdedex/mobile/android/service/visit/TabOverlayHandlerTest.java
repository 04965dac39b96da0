package com.evdedex.mobile.android.service.visit;

import static com.evdedex.mobile.android.SdkRun.awaitTab;
import static com.evdedex.mobile.android.SdkRun.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.SdkRun;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;

import host.Host;
import host.SdkServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The floating tab follows the agent, reports the funnel and opens the chat in the server's words. */
@RunWith(RobolectricTestRunner.class)
public class TabOverlayHandlerTest {

	@After
	public void tearDown() {
		SdkServer.stop();
	}

	@Test
	public void tabShowsForAnAvailableAgentReportsFunnelOnceAndOpensChatWithServerStrings() throws Exception {
		Map<String, String> strings = new HashMap<>();
		strings.put("ChatView.SendMsgButtonStr", "Envoyer");
		strings.put("ChatView.EndSessionButtonStr", "Terminer");
		SdkServer.start();
		SdkServer.reset();
		SdkServer.setNextInterval(1);
		// The server answers with these strings for "fr".
		SdkServer.setLocalizedStrings("fr", strings);
		SdkRun.launchMain();

		// the default strings' hash goes out; the server's strings come back and are saved
		assertTrue(Host.await(() -> {
			LocalizedStrings saved = ServicesSharedPreferences.retrieveLocalizedString(Host.app());
			return saved != null && saved.getStringsMap().equals(strings);
		}, 10000));
		// The first request can only carry the hash of the default strings, since nothing is saved
		// yet.
		assertEquals(LocalizedStringsHandler.buildDefaultLocalizedStrings(Host.app()).getStringHash(),
				SdkServer.visitRequests().get(0).getString("localized_hash"));
		String visitId = SdkServer.lastVisitId();

		// no agent: hidden; the app reports its own invitation
		assertFalse(SdkRun.tabShown());
		EvdeDex.setInvitationShown();
		assertTrue(Host.await(() -> VisitService.getCurrentVisit().isInvitationFunnelReported(), 5000));

		SdkServer.setAgentAvailable("sales", true, true);
		assertTrue(awaitTab(true));
		assertTrue(Host.await(() -> VisitService.getCurrentVisit().isHotleadFunnelReported(), 5000));
		// invitation comes first because the app reported it before the tab showed; hot_lead
		// follows the showing.
		assertEquals(Arrays.asList("invitation", "hot_lead"), SdkServer.funnelEvents(visitId));
		assertTrue(logs("LPMobileDelegateAPI").containsAll(Arrays.asList(
				"Called onAgentAvailabilityChanged with value: true", "Called onShowChatButton")));
		List<JSONObject> requests = SdkServer.visitRequests();
		// Once the server's strings are saved, later requests carry their hash instead.
		assertEquals(ServicesSharedPreferences.retrieveLocalizedString(Host.app()).getStringHash(),
				requests.get(requests.size() - 1).getString("localized_hash"));

		// tapping the tab opens the chat, which reads the saved strings
		SdkRun.tab().getChildAt(0).performClick();
		assertTrue(Host.await(() -> Host.top() instanceof ChatMainActivity, 10000));
		// The chat reads the server's word, not the default.
		assertEquals("Envoyer", LocalizedStringsHandler.getStringMsg("ChatView.SendMsgButtonStr"));
	}
}
