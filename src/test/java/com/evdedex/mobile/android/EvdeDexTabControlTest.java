package com.evdedex.mobile.android;

import static com.evdedex.mobile.android.SdkRun.advanceUntil;
import static com.evdedex.mobile.android.SdkRun.awaitTab;
import static com.evdedex.mobile.android.SdkRun.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdedex.mobile.android.service.visit.VisitService;

import host.Host;
import host.SdkServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The skill and chat switch the app sets decide the tab, with its hiding and the tab-shown invitation. */
@RunWith(RobolectricTestRunner.class)
public class EvdeDexTabControlTest {

	@After
	public void tearDown() {
		SdkServer.stop();
	}

	@Test
	public void tabFollowsTheSetSkillAndTheChatSwitch() {
		SdkServer.start();
		SdkServer.reset();
		// A short interval lets polls fall within the waits below.
		SdkServer.setNextInterval(1);
		// No skill is set yet, so here availability follows sales, not support.
		SdkServer.setAgentAvailable("sales", true, true);
		SdkServer.setAgentAvailable("support", false, false);
		SdkRun.launchMain();
		assertTrue(awaitTab(true));
		String visitId = SdkServer.lastVisitId();
		// Waits for the first showing's report, so the funnel checked at the end holds only that
		// showing's events.
		assertTrue(Host.await(() -> VisitService.getCurrentVisit().isInvitationFunnelReported(), 5000));

		SdkServer.setAgentAvailable("sales", false, true);
		SdkServer.setAgentAvailable("support", true, false);
		assertTrue(awaitTab(false));
		assertTrue(logs("LPMobileDelegateAPI").containsAll(Arrays.asList(
				"Called onAgentAvailabilityChanged with value: false", "Called onHideChatButton")));

		EvdeDex.setSkill("support");
		assertTrue(awaitTab(true));

		EvdeDex.setChatDisabled();
		assertTrue(awaitTab(false));
		// For a second the tab stays hidden while chat is disabled, even though support has an
		// agent.
		assertFalse(advanceUntil(SdkRun::tabShown, 1000));
		EvdeDex.setChatEnabled();
		assertTrue(awaitTab(true));
		// the tab shown again in the same visit reports neither event a second time
		List<String> funnel = SdkServer.funnelEvents(visitId);
		// Sorted because only which events came is checked here, not their order.
		Collections.sort(funnel);
		assertEquals(Arrays.asList("hot_lead", "invitation"), funnel);
	}
}
