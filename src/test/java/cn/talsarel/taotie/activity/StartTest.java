/*
 * Checks the first run from the launcher: GuideActivity starts the intro, whose pager has three
 * pages, and the intro's hello button opens the login screen, recognised by its forgotten-password
 * text.
 */
package cn.talsarel.taotie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.talsarel.taotie.AppDriver;
import cn.talsarel.taotie.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallShowsIntroPagesThenLogin() {
		Activity guide = AppDriver.start(GuideActivity.class, null);
		Activity intro = AppDriver.follow(guide);
		assertTrue(intro instanceof IntroActivity);

		ViewPager pager = AppDriver.view(intro, "pager_intro");
		assertEquals(3, pager.getAdapter().getCount());
		// Swiping to the last page first lets the test find the hello button as shown before
		// clicking it.
		AppDriver.swipeToEnd(pager);
		Button hello = AppDriver.view(intro, "btn_hello");
		assertTrue(hello.isShown());
		hello.performClick();

		Activity login = AppDriver.follow(intro);
		assertTrue(login instanceof LoginActivity);
		assertTrue(AppDriver.screen(login).contains(login.getString(R.string.forget_password_title)));
	}
}
