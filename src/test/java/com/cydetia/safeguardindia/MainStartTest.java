package com.cydetia.safeguardindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evdedex.mobile.android.service.visit.VisitService;
import com.fenbedor.mobile.MobileActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void mainStartsWithBarHiddenAndTheVisitServiceAsked() {
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		Main main = Host.launch(Main.class, launch);

		assertFalse(main.getActionBar().isShowing());
		Intent service = shadowOf(Host.app()).peekNextStartedService();
		assertEquals(VisitService.class.getName(), service.getComponent().getClassName());

		MobileActivity.nativeSendAudioData(new byte[] {1, 2});
		assertTrue(ShadowLog.getLogsForTag("Engine").get(0).msg.startsWith("audio bytes=2"));
	}
}
