package cn.talsarel.taotie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app the way the system and a user would: starts activities, lets the main looper,
 * delayed messages and the app's background tasks run, follows the activities the app starts,
 * clicks views by id name and prints what a screen shows.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/** Runs the main looper, advancing its clock, until the condition holds or twenty seconds pass. */
	public static boolean waitFor(BooleanSupplier condition) {
		return waitFor(condition, 20000);
	}

	/** As waitFor(condition), for steps that take longer (the device SDK's sleeps and retries). */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		}
		return condition.getAsBoolean();
	}

	/** Lets everything pending run for about the given real time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activities started by start/follow, so a test can end them all (see destroyAll). */
	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		if (intent == null)
			intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		started.add(controller);
		controller.create().start().postCreate(null);
		// As the system does, an activity that finished while starting is not resumed.
		if (!controller.get().isFinishing())
			controller.resume().visible().topActivityResumed(true);
		return controller.get();
	}

	/**
	 * Destroys the activities started so far, newest first, as the system would when the app ends, so
	 * nothing they registered (SMS handlers of the app's singletons) reaches into the next test.
	 */
	public static void destroyAll() {
		for (int i = started.size() - 1; i >= 0; i--) {
			try {
				started.get(i).pause().stop();
			} catch (RuntimeException e) {
				// not resumed or already stopped
			}
			try {
				started.get(i).destroy();
			} catch (RuntimeException e) {
				// already destroyed: the next test starts afresh anyway
			}
		}
		started.clear();
	}

	/** The next activity the app asked the system to start, or null; it stays queued. */
	public static Intent nextStarted(Activity from) {
		Intent next = shadowOf(from).peekNextStartedActivity();
		if (next == null)
			next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return next;
	}

	private static Intent takeStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next;
	}

	/** Waits until the app starts another activity and starts it, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = takeStarted(from)) != null);
		if (next[0] == null)
			return null;
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class
					.forName(next[0].getComponent().getClassName());
			return start(cls, next[0]);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int id(String name) {
		return RuntimeEnvironment.getApplication().getResources()
				.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
	}

	/** The shown view with that id (pages of a pager hold one each), else the first one. */
	@SuppressWarnings("unchecked")
	public static <V extends View> V view(Activity activity, String idName) {
		View shown = find(activity.getWindow().getDecorView(), id(idName));
		return shown != null ? (V) shown : (V) activity.findViewById(id(idName));
	}

	private static View find(View v, int id) {
		if (v.getId() == id && v.isShown())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Swipes each pager of the screen to its last page. */
	public static void swipeToEnd(View v) {
		if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null)
			((ViewPager) v).setCurrentItem(((ViewPager) v).getAdapter().getCount() - 1, false);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				swipeToEnd(((ViewGroup) v).getChildAt(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void click(Activity activity, String idName) {
		View v = view(activity, idName);
		if (v == null)
			throw new AssertionError("no view " + idName + " on " + activity.getClass().getSimpleName());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity activity, String idName, String text) {
		EditText edit = view(activity, idName);
		edit.setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String latestToast() {
		CharSequence text = ShadowToast.getTextOfLatestToast();
		return text == null ? null : text.toString();
	}

	/** The texts a screen shows, one line a view, indented by depth. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
		dump(activity.getWindow().getDecorView(), 0, out);
		return out.toString();
	}

	private static void dump(View v, int depth, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0)
				out.append("  ".repeat(depth)).append(v instanceof EditText ? "[" + text + "]" : text)
						.append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			boolean list = v instanceof AbsListView;
			for (int i = 0; i < group.getChildCount(); i++)
				// a pager shows only its current page
				if (!(v instanceof ViewPager) || group.getChildAt(i).getLeft() == v.getScrollX())
					dump(group.getChildAt(i), list ? depth + 1 : depth, out);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
