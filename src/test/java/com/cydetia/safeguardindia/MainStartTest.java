package com.cydetia.safeguardindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evdedex.mobile.android.service.visit.VisitService;
import com.fenbedor.mobile.MobileActivity;
import com.fenbedor.mobile.PCMRecorder;
import com.fenbedor.mobile.Scanner;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void mainStartsWithBarHiddenAndTheVisitServiceAsked() {
		Intent launch = Host.launcherIntent().putExtra("message", "Door open").putExtra("i", "7").putExtra("k", "cam").putExtra("t", "1700").putExtra("v", "2");
		Main main = Host.launch(Main.class, launch);

		assertFalse(main.getActionBar().isShowing());
		Intent service = shadowOf(Host.app()).peekNextStartedService();
		assertEquals(VisitService.class.getName(), service.getComponent().getClassName());
		assertEquals(1, MobileActivity.getMessageCount(false));
		assertEquals("Door open|7|cam|1700|2", MobileActivity.getMessageStr());
		Host.controllerOf(main).pause().resume();
		assertEquals(1, MobileActivity.getMessageCount(false));

		MobileActivity.nativeSendAudioData(new byte[] {1, 2});
		assertTrue(ShadowLog.getLogsForTag("Engine").get(0).msg.startsWith("audio bytes=2"));
	}

	@Test
	public void pauseStopsScannerRecorderAndSdlAndResumeRestartsThem() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20); // a device's read blocks until the samples are there
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		Main main = Host.launch(Main.class, Host.launcherIntent());
		MobileActivity.startScanning();
		MobileActivity.startRecording();
		Host.pump();
		Scanner scanner = Scanner.getInstance();
		PCMRecorder recorder = PCMRecorder.getInstance();

		Host.controllerOf(main).pause();
		assertTrue(scanner.paused && !scanner.isRunning);
		assertTrue(recorder.paused && !recorder.isRecording);
		assertTrue(SDLActivity.mIsPaused);

		Host.controllerOf(main).resume();
		Host.pump();
		assertTrue(!scanner.paused && scanner.isRunning);
		assertTrue(!recorder.paused && recorder.isRecording);
		assertFalse(SDLActivity.mIsPaused);
		assertEquals("[paused, resumed]", ShadowLog.getLogsForTag("SDL").stream().map(l -> l.msg).toList().toString());
		MobileActivity.stopRecording();
		MobileActivity.endScanning();
		Host.pump();
	}
}
