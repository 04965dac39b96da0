package com.evdedex.mobile.android.service.visit;

import static com.evdedex.mobile.android.SdkRun.advanceUntil;
import static com.evdedex.mobile.android.SdkRun.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.evdedex.mobile.android.EvdeDex;
import com.evdedex.mobile.android.SdkRun;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.service.LPMobilePreferences;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.ui.chat.VerticalTextView;

import host.Host;
import host.SdkServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The visit loop from Main's launch, with the custom variables riding on it. */
@RunWith(RobolectricTestRunner.class)
public class VisitServiceTest {

	@After
	public void tearDown() {
		SdkServer.stop();
	}

	/**
	 * Counts log lines that contain the text, since messages can carry more after it.
	 */
	private static long count(String log) {
		return logs("Evdedex").stream().filter(m -> m.contains(log)).count();
	}

	private static long failures() {
		return count("HTTP connection failed");
	}

	private static JSONObject lastRequest() {
		List<JSONObject> all = SdkServer.visitRequests();
		return all.get(all.size() - 1);
	}

	@Test
	public void visitAppliesAndSavesAnswerPollsKeepsVariablesRestartsAfter404AndRetriesThreeTimes() throws Exception {
		SdkServer.start();
		SdkServer.reset();
		SdkServer.setButton("Talk to us", "ff0000", "00ff00", 1);
		SdkServer.setWelcomeText("Hello there");
		SdkServer.setAgentAvailable("sales", true, true);
		SdkServer.setNextInterval(1);
		SdkRun.launchMain();

		assertTrue(Host.await(() -> ServicesSharedPreferences.retrieveVisitId(Host.app()) != null, 10000));
		String visitId = SdkServer.lastVisitId();
		assertEquals(visitId, ServicesSharedPreferences.retrieveVisitId(Host.app()));
		// The first request has no visit yet, so it sends no visit_id.
		assertFalse(SdkServer.visitRequests().get(0).has("visit_id"));
		assertTrue(VisitService.getCurrentVisit().getSkills().get("sales").isEnabled());
		LPMobileAppSettings saved = new LPMobileAppSettings();
		LPMobilePreferences.load(Host.app(), saved);
		// The five saved settings are joined so one assertion checks them all against what the
		// server sent.
		assertEquals("Talk to us|ff0000|00ff00|1|Hello there", saved.getButtonText() + "|" + saved.getButtonTextColor() + "|"
				+ saved.getButtonTint() + "|" + saved.getButtonVisibility() + "|" + saved.getWelcomeText());
		// The button text sits in the tab's first child's first child.
		assertTrue(advanceUntil(() -> SdkRun.tab() != null && "Talk to us".equals(
				((VerticalTextView) ((ViewGroup) SdkRun.tab().getChildAt(0)).getChildAt(0)).getText())));

		// polls again after next_interval, on the visit's continue URL
		assertTrue(advanceUntil(() -> SdkServer.visitRequests().size() >= 3));
		assertEquals(visitId, lastRequest().getString("visit_id"));

		// custom variables: a failed request keeps them (nulls skipped) for the next one
		assertTrue(Host.await(() -> count("HTTP next-call") == count("<VISIT REQUEST>"), 5000)); // none in flight
		SdkServer.stop();
		long failed = failures();
		Map<String, Object> vars = new HashMap<>();
		vars.put("plan", "gold");
		// A null value is skipped and never sent.
		vars.put("gone", null);
		EvdeDex.setCustomVariables(vars);
		// The variables reach a request that fails while the server is down.
		assertTrue(Host.await(() -> failures() > failed, 10000));
		SdkServer.start();
		int before = SdkServer.visitRequests().size();
		EvdeDex.setCustomVariable("step", 2);
		assertTrue(Host.await(() -> SdkServer.visitRequests().size() > before, 10000));
		JSONObject sent = lastRequest().getJSONObject("custom_variables");
		// plan survived the failed request, step was added, gone was dropped: "gold 2 2".
		assertEquals("gold 2 2", sent.get("plan") + " " + sent.get("step") + " " + sent.length());

		// a 404 on the continue URL starts a new visit
		SdkServer.forgetVisits();
		assertTrue(advanceUntil(() -> !visitId.equals(SdkServer.lastVisitId())));
		String newVisitId = SdkServer.lastVisitId();
		// optString gives "" when visit_id is absent, so equals stays false until the new visit is
		// polled.
		assertTrue(advanceUntil(() -> newVisitId.equals(lastRequest().optString("visit_id")))); // and polls it

		// server gone: the first failure and three retries, then the loop stops
		SdkServer.stop();
		long start = failures();
		long stops = count("stop trying");
		// Waits for a "stop trying" line logged after this point.
		assertTrue(advanceUntil(() -> count("stop trying") > stops));
		// A further second of advancing adds no failure.
		assertFalse(advanceUntil(() -> failures() - start > 4, 1000));
		// 4 = the first failure plus three retries.
		assertEquals(4, failures() - start);
	}
}
