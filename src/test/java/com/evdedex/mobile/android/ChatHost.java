package com.evdedex.mobile.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydetia.safeguardindia.Main;
import com.evdedex.mobile.android.networking.chat.ChatConnectionHandler;
import com.evdedex.mobile.android.service.ApplicationLifecycleHandler;
import com.evdedex.mobile.android.service.ServicesSharedPreferences;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.fenbedor.mobile.MobileActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.SdkServer;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Shared by the chat tests: the app started as the platform does, a chat opened by the engine's call. */
public final class ChatHost {

	/**
	 * Only static helpers, so the class is never instantiated.
	 */
	private ChatHost() {
	}

	/** Main from its launcher intent with the stand-in running; no visit yet (VisitService is built by the next pump). */
	public static Main launchMain() {
		SdkServer.start();
		SdkServer.reset();
		return SdkRun.launchMain();
	}

	/** Until a visit launched and saved the localized strings the chat screens read. */
	public static void awaitVisit() {
		// Both must hold: a launched visit alone is not enough, because the chat screens also read
		// the saved strings. Gives up after 15000 ms.
		assertTrue(Host.await(() -> StateHandler.getVisitLifeCycle() == StateHandler.VisitLifeCycle.VISIT_LAUNCHED
				&& ServicesSharedPreferences.retrieveLocalizedString(Host.app()) != null, 15000));
	}

	public static Main startApp() {
		Main main = launchMain();
		awaitVisit();
		return main;
	}

	/**
	 * The engine's lpBeginChat once the visit is up (back on Main it is sent on again, and a chat
	 * starts only in a launched visit); returns the chat activity once its event stream is open and
	 * the capabilities it then posts were answered (a chat ended while a request is in flight loses
	 * its outro: HttpHelper's shutdown leaves queued events unsent).
	 */
	public static ChatMainActivity openChat() {
		awaitVisit();
		// Taken before the call so that only an answer to this chat counts, not one logged by an
		// earlier chat in the same test.
		long answered = capabilitiesAnswered();
		MobileActivity.lpBeginChat();
		// All three must hold together; the chat screen alone can show before its stream opens.
		assertTrue(Host.await(() -> Host.top() instanceof ChatMainActivity
				&& ChatConnectionHandler.getChatConnectionState() == ChatConnectionHandler.OPEN
				&& capabilitiesAnswered() > answered, 15000));
		return (ChatMainActivity) Host.top();
	}

	private static long capabilitiesAnswered() {
		// A count rather than a yes or no, because the same message stays in the log from every
		// earlier chat.
		return ShadowLog.getLogsForTag("Evdedex").stream().filter(l -> l.msg.equals("doOnSuccess sendCapabilities")).count();
	}

	/**
	 * Until an ended chat's stream is closed, so that the next chat connects afresh; then a moment
	 * passes, as before a person opens the next chat (the SDK's foreground check runs 150 ms after
	 * each pause, and Robolectric's clock moves only as activities come and go).
	 */
	public static void awaitClosed(String engagementId) {
		assertTrue(Host.await(() -> SdkServer.isEnded(engagementId)
				&& ChatConnectionHandler.getChatConnectionState() != ChatConnectionHandler.OPEN, 5000));
		// 200 ms is past the 150 ms check, so the check has run before the pump.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Host.pump();
	}

	/** Home pressed: the activities stop and the SDK's delayed check finds the app in the background. */
	public static void toBackground(Activity... shown) {
		for (Activity a : shown) {
			// Each activity is paused, then stopped, in the order given.
			Host.controllerOf(a).pause().stop();
		}
		// The clock must pass the 150 ms check after the pauses, so 200 ms is idled before waiting
		// on the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(Host.await(() -> !ApplicationLifecycleHandler.isAppForeground(), 3000));
	}

	public static AlertDialog dialog() {
		// Null when no dialog has been shown.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The last shown text view (layout order) that reads label, or whose hint does while it is empty. */
	public static TextView view(Activity activity, String label) {
		List<String> texts = new ArrayList<>();
		List<TextView> views = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts, views);
		// texts and views are filled in step, so an index in one is the same view in the other. If
		// no view reads label, lastIndexOf gives -1 and get throws, which fails the test.
		return views.get(texts.lastIndexOf(label));
	}

	public static void click(Activity activity, String label) {
		view(activity, label).performClick();
	}

	/** The shown texts (a hint where a field is empty) under the activity's window, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out, new ArrayList<>());
		return out;
	}

	private static void collect(View view, List<String> texts, List<TextView> views) {
		// A view is shown only if it and all its ancestors are visible, so hidden text views never
		// enter the lists.
		if (view instanceof TextView && view.isShown()) {
			TextView t = (TextView) view;
			// The hint is used only for an empty field that has one. Trimmed so labels match
			// without surrounding spaces.
			texts.add((t.length() == 0 && t.getHint() != null ? t.getHint() : t.getText()).toString().trim());
			views.add(t);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts, views);
			}
		}
	}
}
