/*
 * Stand-in for the part of the Android platform that Robolectric leaves to its caller: it starts
 * the services and activities that the app asked for (Robolectric only records those intents),
 * keeps the activity stack (pausing the one below a new activity, resuming it when the top one
 * finishes) and runs the main looper. Tests and the start command play the host through it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public final class Host {

	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static final List<Service> services = new ArrayList<>();
	private static final List<Intent> handedOff = new ArrayList<>();

	private Host() {
	}

	/** Forgets the activities, services and hand-offs of an earlier run (a new process). */
	public static void reset() {
		stack.clear();
		services.clear();
		handedOff.clear();
	}

	/** Intents for other apps (no component of this one), which nothing here opens. */
	public static List<Intent> handedOff() {
		return handedOff;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The intent the device's launcher starts the app with. */
	public static Intent launcherIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/**
	 * Starts an activity as the platform would: the one on top is paused, then stopped. One that
	 * finishes in onCreate is destroyed at once, and the one below resumes.
	 */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		Activity below = top();
		if (below != null) {
			controllerOf(below).pause();
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		controller.create();
		if (controller.get().isFinishing()) {
			controller.destroy();
			if (below != null) {
				controllerOf(below).resume();
			}
			return controller.get();
		}
		stack.add(controller);
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		if (below != null) {
			controllerOf(below).stop();
		}
		return controller.get();
	}

	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public static ActivityController<? extends Activity> controllerOf(Activity activity) {
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get() == activity) {
				return c;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		for (Service s : services) {
			if (type.isInstance(s)) {
				return (T) s;
			}
		}
		return null;
	}

	/**
	 * Runs the main looper's due work, builds every service and activity that was asked for since
	 * the last call, and closes finished activities, until nothing more happens.
	 */
	@SuppressWarnings("unchecked")
	public static void pump() {
		boolean busy = true;
		while (busy) {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app()).getNextStartedService()) != null) {
				Class<? extends Service> type = (Class<? extends Service>) classOf(intent);
				Service running = service(type);
				if (running == null) {
					running = Robolectric.buildService(type, intent).create().get();
					services.add(running);
				}
				// The platform gives each start its own rising startId, which stopSelf(int)
				// compares against the latest; here every start gets 1.
				running.onStartCommand(intent, 0, 1);
				busy = true;
			}
			while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
				if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
					handedOff.add(intent);
					continue;
				}
				Class<? extends Activity> type = (Class<? extends Activity>) classOf(intent);
				Activity current = top();
				// Only FLAG_ACTIVITY_SINGLE_TOP is acted on; the platform also honours flags such
				// as FLAG_ACTIVITY_CLEAR_TOP, which this host ignores.
				boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
				if (singleTop && type.isInstance(current)) {
					// The platform pauses a resumed activity before it gets a new intent and resumes it after.
					boolean resumed = current.isResumed();
					if (resumed) {
						controllerOf(current).pause();
					}
					controllerOf(current).newIntent(intent);
					if (resumed) {
						controllerOf(current).resume();
					}
				} else {
					launch(type, intent);
				}
				busy = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (c.get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1 && c.get().isResumed();
					stack.remove(i);
					// Each callback once, as the platform does: one below the top (or one the test
					// sent to the background) was already paused and stopped.
					if (c.get().isResumed()) {
						c.pause();
					}
					if (!ReflectionHelpers.<Boolean>getField(c.get(), "mStopped")) {
						c.stop();
					}
					c.destroy();
					if (wasTop && top() != null) {
						controllerOf(top()).restart().resume();
					}
					busy = true;
				}
			}
		}
	}

	/** Pumps until the condition holds, or the time is up; answers whether it held. */
	public static boolean await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
