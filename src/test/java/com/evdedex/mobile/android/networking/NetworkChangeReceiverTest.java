package com.evdedex.mobile.android.networking;

import static com.evdedex.mobile.android.SdkRun.advanceUntil;
import static com.evdedex.mobile.android.SdkRun.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cydetia.safeguardindia.Main;
import com.evdedex.mobile.android.SdkRun;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.visit.VisitService;

import host.Host;
import host.SdkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The visit loop stops while offline (connectivity broadcasts) or in the background, and resumes after. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

	@After
	public void tearDown() {
		SdkServer.stop();
	}

	/** The device's connectivity as it changes, then the broadcast the platform sends. */
	private static void network(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The broadcast carries a wifi network type in both directions.
		change.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
		if (connected) {
			// Connectivity is set before the broadcast, so receivers that read it see the new
			// state.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		} else {
			shadowOf(cm).setActiveNetworkInfo(null);
			// Marks the broadcast as going offline; the active network is already null.
			change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		}
		Host.app().sendBroadcast(change);
		// Delivers the broadcast before the caller checks isOnline.
		Host.pump();
	}

	@Test
	public void visitStopsWhileOfflineOrInTheBackgroundAndPollsAgainAfter() {
		SdkServer.start();
		SdkServer.reset();
		SdkServer.setNextInterval(1);
		Main main = SdkRun.launchMain();
		// A saved visit id means the first visit answer arrived.
		assertTrue(Host.await(() -> ServicesSharedPreferences.retrieveVisitId(Host.app()) != null, 10000));
		List<Boolean> told = new ArrayList<>();
		// Registered after launch, so told holds just the two changes below: [false, true].
		NetworkConnectionHandler.getInstance().register(told::add);

		network(false);
		assertFalse(NetworkConnectionHandler.getInstance().isOnline());
		assertTrue(advanceUntil(() -> logs("Evdedex").stream().anyMatch(m -> m.contains("Stop visit request monitor"))));
		int offline = SdkServer.visitRequests().size();
		// A second of advancing with no new request shows the loop stopped.
		assertFalse(advanceUntil(() -> SdkServer.visitRequests().size() > offline, 1000));

		network(true);
		assertTrue(NetworkConnectionHandler.getInstance().isOnline());
		assertEquals(Arrays.asList(false, true), told);
		// At least 3 more requests show the loop polling again at its one-unit interval.
		assertTrue(advanceUntil(() -> SdkServer.visitRequests().size() >= offline + 3));

		// in the background the visit is suspended and nothing is sent; in front again it polls
		Host.controllerOf(main).pause().stop();
		assertTrue(advanceUntil(() -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_SUSPENDED));
		int background = SdkServer.visitRequests().size();
		assertFalse(advanceUntil(() -> SdkServer.visitRequests().size() > background, 1000));
		Host.controllerOf(main).restart().resume();
		assertTrue(advanceUntil(() -> SdkServer.visitRequests().size() >= background + 3));

		// once the platform destroyed the service, neither its loop nor a returning network sends more
		Host.service(VisitService.class).onDestroy();
		// The condition is never true, so this always waits the full 500 ms; its result is
		// ignored.
		Host.await(() -> false, 500); // a request already in flight ends
		int destroyed = SdkServer.visitRequests().size();
		network(false);
		network(true);
		// Three seconds with no request, even after the network came back.
		assertFalse(advanceUntil(() -> SdkServer.visitRequests().size() > destroyed, 3000));
	}
}
