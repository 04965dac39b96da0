package com.evdedex.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydetia.safeguardindia.Main;

import host.Host;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Shared by the SDK's visit and tab tests: start the app, let time pass, find the floating tab. */
public final class SdkRun {

	public static Main launchMain() {
		// Reset before each launch, so state from an earlier launch in the process does not carry
		// over.
		Host.reset();
		Intent launch = Host.launcherIntent();
		return Host.launch(Main.class, launch);
	}

	/** Pumps and moves the clock on a second at a time (delayed polls are due then) until cond holds. */
	public static boolean advanceUntil(BooleanSupplier cond) {
		// 20000 ms by default.
		return advanceUntil(cond, 20000);
	}

	public static boolean advanceUntil(BooleanSupplier cond, long millis) {
		return Host.await(() -> {
			// Idles one second before each check, so the condition sees the state after the due
			// polls have run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return cond.getAsBoolean();
		}, millis);
	}

	/** The tab overlay TabOverlayHandler added to the window manager, or null. */
	public static RelativeLayout tab() {
		Object wm = Host.app().getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			// The first RelativeLayout among the window's views is taken as the tab.
			if (v instanceof RelativeLayout) {
				return (RelativeLayout) v;
			}
		}
		return null;
	}

	public static boolean tabShown() {
		// Not visible counts as hidden, as does no overlay at all.
		return tab() != null && tab().getVisibility() == View.VISIBLE;
	}

	/** Waits for the tab to be shown or hidden, then lets a running slide animation end. */
	public static boolean awaitTab(boolean shown) {
		boolean reached = advanceUntil(() -> tabShown() == shown);
		// One more second lets the slide finish; the result still reports only whether the state
		// was reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return reached;
	}

	public static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}
}
