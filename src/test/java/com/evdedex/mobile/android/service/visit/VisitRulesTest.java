package com.evdedex.mobile.android.service.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cydetia.safeguardindia.Main;
import com.evdedex.mobile.android.SdkRun;
import com.evdedex.mobile.android.model.Skill;
import com.evdedex.mobile.android.networking.NetworkConnectionHandler;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.StateHandler.ChatLifeCycle;

import host.Host;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the tab rests on: which skill's availability counts, and when the tab may show. */
@RunWith(RobolectricTestRunner.class)
public class VisitRulesTest {

	private final HashMap<String, Skill> skills = new HashMap<>();

	@Before
	public void setUp() {
		// The network handler is initialized before any availability check.
		NetworkConnectionHandler.getInstance().init(Host.app());
		StateHandler.setVisitLifeCycle(StateHandler.VisitLifeCycle.VISIT_LAUNCHED);
		// 1 means always show.
		VisitService.getAppSettings().setButtonVisibility(1);
		VisitService.getCurrentVisit().setSkills(skills);
	}

	private static boolean available(String skill) {
		// Sets the skill, then reads; null falls back to the default skill.
		VisitService.setCurrentSkill(skill);
		return VisitService.isAgentAvailable();
	}

	@Test
	public void availabilityFollowsTheSetSkillElseTheDefaultSkill() {
		skills.put("sales", new Skill(true, false));
		skills.put("support", new Skill(false, true));
		// null gives sales, which is not enabled; support is enabled; billing is unknown, so
		// false.
		assertEquals("false true false", available(null) + " " + available("support") + " " + available("billing"));
		skills.put("sales", new Skill(true, true));
		assertTrue(available(null));
		StateHandler.setChatDisabledByAPI(true);
		// Disabling chat by the API overrides an available agent.
		assertFalse(available(null));
		StateHandler.setChatLifecycle(ChatLifeCycle.WAITING_AGENT_ACCEPT);
		// While waiting for an agent, availability is true even for an unknown skill with chat
		// disabled.
		assertTrue(available("billing"));
		// StateHandler is static, so both flags are restored for later tests in the same process.
		StateHandler.setChatLifecycle(ChatLifeCycle.NOT_IN_CHAT);
		StateHandler.setChatDisabledByAPI(false);
	}

	private static boolean shows(TabOverlayHandler tab) {
		tab.handleTab();
		// A second of idling lets handleTab's work and any slide finish before visibility is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return SdkRun.tabShown();
	}

	@Test
	public void tabShowsOnlyWhenTheSettingAndTheChatStateAllow() {
		Host.reset();
		Intent launch = Host.launcherIntent();
		// Host.reset clears the earlier launch before this one.
		Host.launch(Main.class, launch); // in the foreground; the visit service is never built here
		VisitService.getAppSettings().setButtonVisibility(1); // always (the chat service loaded the stored 0)
		skills.put("sales", new Skill(true, true));
		assertTrue(available(null));
		TabOverlayHandler tab = new TabOverlayHandler(Host.app());
		assertTrue(shows(tab));

		// The tab stays hidden while the overlay activity is up.
		StateHandler.setOverlayActivityUp(true);
		assertFalse(shows(tab));
		StateHandler.setOverlayActivityUp(false);
		StateHandler.setChatLifecycle(ChatLifeCycle.SHOW_CHAT_FAILED_ALERT);
		assertFalse(shows(tab));
		VisitService.getAppSettings().setButtonVisibility(2); // in session only
		StateHandler.setChatLifecycle(ChatLifeCycle.NOT_IN_CHAT);
		// With setting 2 and no chat, the tab stays hidden; it shows once a chat is waiting for an
		// agent.
		assertFalse(shows(tab));
		StateHandler.setChatLifecycle(ChatLifeCycle.WAITING_AGENT_ACCEPT);
		assertTrue(shows(tab));
		VisitService.getAppSettings().setButtonVisibility(0); // never
		assertFalse(shows(tab));
		// Restored because the chat lifecycle is static.
		StateHandler.setChatLifecycle(ChatLifeCycle.NOT_IN_CHAT);
	}
}
