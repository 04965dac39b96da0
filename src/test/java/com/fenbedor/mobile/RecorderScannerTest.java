package com.fenbedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.cydetia.safeguardindia.Main;

import host.Host;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The failing-autofocus shadow applies to every test here; setUp turns it off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderScannerTest.CameraWithoutAutofocus.class)
public class RecorderScannerTest {

	private Camera.Parameters device;

	@Before
	public void setUp() {
		Host.reset();
		// Static, so each test resets it before launching.
		CameraWithoutAutofocus.failing = false;
		Host.launch(Main.class, Host.launcherIntent());
		Host.pump();
		// These parameters are the object the scanner's camera uses: settings made before scan()
		// are what it sees, and what it sets reads back here.
		Camera camera = Camera.open(); // the device's camera, as its driver reports it
		device = camera.getParameters();
		camera.release();
	}

	private static List<String> engine(String kind) {
		return ShadowLog.getLogsForTag("Engine").stream().map(l -> l.msg).filter(m -> m.startsWith(kind)).collect(Collectors.toList());
	}

	private static Camera scannerCamera() {
		// The scanner's private camera field, read by reflection.
		return ReflectionHelpers.getField(Scanner.getInstance(), "camera");
	}

	private void scan() {
		MobileActivity.startScanning();
		Host.pump();
	}

	private void stopScan() {
		MobileActivity.endScanning();
		Host.pump();
	}

	@Test
	public void recordingSendsLittleEndianBlocksUntilStopped() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(10); // a device's read blocks until the samples are there
				} catch (InterruptedException e) {
				}
				data[offset] = 0x0102;
				// Samples 0x0102 and 0xA0FE go out little-endian as bytes 02 01 fe a0.
				data[offset + 1] = (short) 0xA0FE;
				return size;
			}
		});
		MobileActivity.startRecording();
		assertTrue(Host.await(() -> engine("audio").size() >= 2, 5000));
		// A block is 2048 bytes, 1024 16-bit samples.
		assertEquals("audio bytes=2048 head=02 01 fe a0 ", engine("audio").get(1));

		// A second start while recording only logs "already".
		MobileActivity.startRecording();
		MobileActivity.stopRecording();
		// The stop joins the recording thread: the flag is false at once and nothing reaches the
		// engine after the stop log.
		assertFalse(PCMRecorder.getInstance().isRecording);
		List<String> all = ShadowLog.getLogs().stream().map(l -> l.tag + ":" + l.msg).collect(Collectors.toList());
		assertTrue(all.contains("SecureNet:java startRecording already ..."));
		int stopped = all.indexOf("SecureNet:java stopRecording ...");
		// joined: nothing reached the engine after the stop
		assertTrue(stopped > 0 && all.subList(stopped, all.size()).stream().noneMatch(m -> m.startsWith("Engine:")));
	}

	@Test
	public void scanningSendsFramesWithTheFocusFlagOncePerAutofocus() {
		// The list is cleared first, so 1280x720 is the only size.
		shadowOf(device).initSupportedPreviewSizes();
		shadowOf(device).addSupportedPreviewSize(1280, 720);
		scan();
		Camera camera = scannerCamera();
		ShadowCamera shadow = shadowOf(camera);
		assertTrue(shadow.isPreviewing());
		List<byte[]> buffers = shadow.getAddedCallbackBuffers();
		assertEquals(3, buffers.size());
		// Three buffers of 12 bits per pixel: 1280*720*3/2 = 1382400 bytes.
		assertEquals(1280 * 720 * 3 / 2, buffers.get(0).length);

		byte[] frame = buffers.get(0);
		frame[0] = 0x11;
		shadow.invokePreviewCallback(frame);
		// A successful autofocus flags only the next frame; the one after is focus=0 again.
		shadow.invokeAutoFocusCallback(true, camera);
		shadow.invokePreviewCallback(frame);
		shadow.invokePreviewCallback(frame);
		List<String> images = engine("image");
		assertEquals("image 1280x720 bytes=1382400 focus=0 head=11 00 00 00 ", images.get(0));
		assertTrue(images.get(1).contains("focus=1"));
		assertTrue(images.get(2).contains("focus=0"));
		// Each frame's buffer goes back after use: 3 + 3 = 6, the last being the same array.
		assertEquals(6, shadow.getAddedCallbackBuffers().size());
		assertSame(frame, shadow.getAddedCallbackBuffers().get(5));

		assertFalse(shadow.hasRequestedAutoFocus());
		// Autofocus is asked again 1000 ms after its result, not at 999.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertFalse(shadow.hasRequestedAutoFocus());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(shadow.hasRequestedAutoFocus());

		stopScan();
		assertTrue(shadow.isReleased());
		assertFalse(Scanner.getInstance().isRunning);
	}

	@Test
	public void cameraSettingsFollowWhatTheCameraSupports() {
		shadowOf(device).initSupportedPreviewSizes();
		for (int[] size : new int[][] {{1920, 1080}, {1280, 960}, {800, 600}, {640, 480}}) {
			shadowOf(device).addSupportedPreviewSize(size[0], size[1]);
		}
		device.set("preview-fps-range-values", "(15000,30000),(30000,30000)");
		device.set("min-exposure-compensation", "-6");
		device.set("max-exposure-compensation", "2");
		device.set("zoom-supported", "true");
		device.set("max-zoom", "1");
		scan();
		assertEquals("1280x960", device.get("preview-size")); // the smallest over 800 in either dimension
		// Of two ranges with the same maximum, the one with the higher minimum is taken.
		assertEquals("30000,30000", device.get("preview-fps-range"));
		assertEquals(-2, device.getExposureCompensation());
		assertEquals(1, device.getZoom());
		assertEquals("auto", device.getFocusMode());
		stopScan();

		shadowOf(device).initSupportedPreviewSizes();
		shadowOf(device).addSupportedPreviewSize(640, 480);
		shadowOf(device).addSupportedPreviewSize(320, 240);
		device.set("max-zoom", "5");
		scan();
		assertEquals("640x480", device.get("preview-size")); // none over 800: the first listed
		assertEquals(2, device.getZoom());
		stopScan();
	}

	@Test
	public void withoutAutofocusEveryFrameCountsAsFocused() {
		// Autofocus throws, so every frame is sent with focus=1.
		CameraWithoutAutofocus.failing = true;
		scan();
		Camera camera = scannerCamera();
		byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
		shadowOf(camera).invokePreviewCallback(frame);
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals(2, engine("image").stream().filter(m -> m.contains("focus=1")).count());
		stopScan();
	}

	/** A camera whose autofocus call fails, as on devices without autofocus support. */
	@Implements(Camera.class)
	public static class CameraWithoutAutofocus extends ShadowCamera {
		/**
		 * Static so the shadow, made by the runner, reads the test's setting.
		 */
		static boolean failing;

		@Implementation
		@Override
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			if (failing) {
				throw new RuntimeException("autoFocus failed");
			}
			super.autoFocus(callback);
		}
	}
}
