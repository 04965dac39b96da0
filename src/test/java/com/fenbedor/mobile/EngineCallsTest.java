package com.fenbedor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.cydetia.safeguardindia.Main;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Calls from the engine into MobileActivity; what goes back to the engine is logged under the
 * "Engine" tag.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

	private Main main;

	/**
	 * Each test starts from a reset host and a launched Main; the pump lets the launch finish
	 * before the static calls need it.
	 */
	@Before
	public void setUp() {
		Host.reset();
		main = Host.launch(Main.class, Host.launcherIntent());
		Host.pump();
	}

	@Test
	public void messageBoxShowsAndConfirmOkReachesTheEngine() {
		// The static calls post to the UI thread, so each is pumped before the dialog is read.
		MobileActivity.showMessageBox("Alarm", "Door open");
		Host.pump();
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alarm", shadowOf(box).getTitle().toString());
		assertEquals("Door open", shadowOf(box).getMessage().toString());

		MobileActivity.showConfirmMessageBox("Arm?", "Arm the system");
		Host.pump();
		// The negative button sends nothing to the engine; only the positive one logs "callback
		// UI_Confirm".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.pump();
		assertTrue(ShadowLog.getLogsForTag("Engine").isEmpty());
		MobileActivity.showConfirmMessageBox("Arm?", "Arm the system");
		Host.pump();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Arm?", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.pump();
		assertEquals("callback UI_Confirm", ShadowLog.getLogsForTag("Engine").get(0).msg);
	}

	@Test
	public void urlVideoAndCallAreHandedToOtherApps() {
		// The mapping gives the video intent its type; without it the type stays unset.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
		MobileActivity.openURL("https://example.com/help");
		Host.pump();
		MobileActivity.playVideo("https://cam.example.com/clips/door.mp4");
		Host.pump();
		MobileActivity.callTheNumber("112");
		Host.pump();
		// Intents handed to other apps, in call order.
		List<Intent> out = Host.handedOff();
		assertEquals(3, out.size());
		assertEquals(Intent.ACTION_VIEW + " https://example.com/help", out.get(0).getAction() + " " + out.get(0).getDataString());
		assertEquals(Intent.ACTION_VIEW + " https://cam.example.com/clips/door.mp4 video/mp4",
				out.get(1).getAction() + " " + out.get(1).getDataString() + " " + out.get(1).getType());
		// The number is called with ACTION_CALL and a tel: URI, not dialled.
		assertEquals(Intent.ACTION_CALL + " tel:112", out.get(2).getAction() + " " + out.get(2).getDataString());
	}

	/**
	 * Registers a package with a launcher activity so the package manager reports it installed and
	 * launchable.
	 */
	private static void installLauncher(String pkg, String activity) {
		PackageManager pm = Host.app().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(pm).installPackage(info);
		ComponentName component = new ComponentName(pkg, activity);
		shadowOf(pm).addActivityIfNotPresent(component);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(component, launcher);
	}

	@Test
	public void ringDoorbellOpensTheAppElseTheStoreElseTheStorePage() {
		// With nothing installed the store's web page opens, with the store app its own activity
		// with a market URI, and with the target app installed that app's launcher.
		MobileActivity.loadRingDoorbell();
		Host.pump();
		installLauncher("com.android.vending", "com.android.vending.AssetBrowserActivity");
		MobileActivity.loadRingDoorbell();
		Host.pump();
		installLauncher("com.ringapp", "com.ringapp.MainActivity");
		MobileActivity.loadRingDoorbell();
		Host.pump();
		List<Intent> out = Host.handedOff();
		assertEquals(3, out.size());
		assertEquals("http://play.google.com/store/apps/details?id=com.ringapp", out.get(0).getDataString());
		assertEquals("com.google.android.finsky.activities.LaunchUrlHandlerActivity market://details?id=com.ringapp",
				out.get(1).getComponent().getClassName() + " " + out.get(1).getDataString());
		assertEquals("com.ringapp.MainActivity", out.get(2).getComponent().getClassName());
	}

	@Test
	public void deviceFactsComeFromTheDevice() {
		// The device name is the build model.
		ShadowBuild.setModel("SG-Cam 2");
		assertEquals("SG-Cam 2", MobileActivity.getDeviceName());
		String uuid = MobileActivity.getUUID();
		assertEquals(uuid, UUID.fromString(uuid).toString());
		// Each call gives a new random UUID, not a stored one.
		assertNotEquals(uuid, MobileActivity.getUUID());

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("HomeNet", MobileActivity.getCurrentSsid());
		assertTrue(MobileActivity.hasConnection());

		shadowOf(cm).setActiveNetworkInfo(null); // off wifi, the radio still there
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Wifi present but disconnected: no SSID and no connection.
		assertNull(MobileActivity.getCurrentSsid());
		assertFalse(MobileActivity.hasConnection());
	}

	@Test
	public void saveToAlbumCopiesIntoDcimCameraAndAddsItToMediaStore() throws Exception {
		// The album is made here; mkdirs returning true shows it did not exist before.
		File album = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
		assertTrue(album.mkdirs());
		File shot = new File(Host.app().getFilesDir(), "snap.jpg");
		Files.write(shot.toPath(), new byte[] {1, 2, 3});
		MobileActivity.saveToAlbum(shot.getPath());

		File[] saved = album.listFiles();
		assertEquals(1, saved.length);
		// The copy is named with twelve digits, a dot, then the source name, e.g.
		// 123456789012.snap.jpg.
		assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{12}\\.snap\\.jpg"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved[0].toPath()));
		// The copy is inserted into the external images table with its path, display name and size
		// in bytes, here 3.
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(main.getContentResolver()).getInsertStatements();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		ContentValues row = inserts.get(0).getContentValues();
		assertEquals(saved[0].getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(saved[0].getName(), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals(3L, (long) row.getAsLong(MediaStore.MediaColumns.SIZE));
	}
}
