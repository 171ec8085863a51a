package cn.talsarel.taotie;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.talsarel.taotie.activity.GuideActivity;
import stubserver.BackendServer;

/**
 * Starts the app under Robolectric as the system would: the backend stand-in, the Application from
 * the manifest, the launcher GuideActivity, then each activity the app starts, printing what each
 * screen shows (a pager page by page). Where a screen starts nothing by itself, the next id of
 * -Dtaotie.clicks (default: the intro's last button) is clicked if the screen shows it. Left out of
 * the normal test run:
 * mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		BackendServer server = new BackendServer();
		server.start(Integer.getInteger("http.proxyPort", 18808));
		try {
			String[] clicks = System.getProperty("taotie.clicks", "btn_hello").split(",");
			int nextClick = 0;
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), GuideActivity.class);
			Activity screen = AppDriver.start(GuideActivity.class, launcher);
			for (int step = 0; screen != null && step < 20; step++) {
				AppDriver.settle(1500);
				System.out.print(AppDriver.screen(screen));
				if (AppDriver.latestToast() != null)
					System.out.println("(toast) " + AppDriver.latestToast());
				if (AppDriver.nextStarted(screen) == null)
					swipeThrough(screen, screen.getWindow().getDecorView());
				if (AppDriver.nextStarted(screen) == null && nextClick < clicks.length
						&& AppDriver.view(screen, clicks[nextClick]) != null) {
					System.out.println("(click) " + clicks[nextClick]);
					AppDriver.click(screen, clicks[nextClick++]);
				}
				screen = AppDriver.follow(screen);
			}
		} finally {
			server.stop();
		}
	}

	/** Swipes a pager of the screen page by page to its end, as a user would, printing each page. */
	private static boolean swipeThrough(Activity screen, View v) {
		if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
			ViewPager pager = (ViewPager) v;
			for (int page = 1; page < pager.getAdapter().getCount(); page++) {
				pager.setCurrentItem(page, false);
				AppDriver.settle(200);
				System.out.print("(page " + (page + 1) + ") " + AppDriver.screen(screen));
			}
			return true;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (swipeThrough(screen, ((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}
}
