package com.cydetia.safeguardindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenbedor.mobile.MobileActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Main main;

	@Before
	public void setUp() {
		Host.reset();
		main = Host.launch(Main.class, Host.launcherIntent());
		Host.pump();
	}

	@Test
	public void serverRegisterDeliversTheRegistrationIdToGetRegId() {
		MobileActivity.serverRegister("4711");

		assertTrue(Host.await(() -> MobileActivity.getRegId().startsWith("APA91-4711-"), 5000));
		assertTrue(Host.service(GCMIntentService.class) != null);
	}

	@Test
	public void pushedMessageCountsAndItsNotificationOpensMainWithTheMessage() throws Exception {
		String pkg = Host.app().getPackageName();
		MobileActivity.getMessageCount(true);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(pkg).addCategory(pkg)
				.putExtra("message", "Motion").putExtra("i", "3").putExtra("k", "hall").putExtra("t", "99").putExtra("v", "1");
		Host.app().sendBroadcast(push);

		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Host.await(() -> shadowOf(nm).size() == 1, 5000));
		assertEquals(1, MobileActivity.getMessageCount(false));
		assertEquals("Motion|3|hall|99|1", MobileActivity.getMessageStr());

		Notification n = shadowOf(nm).getAllNotifications().get(0);
		n.contentIntent.send();
		Host.pump();
		assertSame(main, Host.top());
		Intent opened = main.getIntent();
		assertEquals(Main.class.getName(), opened.getComponent().getClassName());
		assertEquals("Motion|hall", opened.getStringExtra("message") + "|" + opened.getStringExtra("k"));
		assertEquals(1, MobileActivity.getMessageCount(false));
	}
}
