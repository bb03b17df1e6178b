/*
 * Checks where the splash screen leads and what the entry screen does, under Robolectric.
 * afterSplash builds the splash, waits for it to start its next activity and requires the splash
 * to finish. Flags saved through GainToken choose the route, so a first and a second launch in one
 * test take different paths.
 */
package cn.tornerio.kido;

import android.app.Activity;
import android.content.Intent;

import cn.tornerio.kido.activity.LeadAcitivity;
import cn.tornerio.kido.activity.LoginInfoActivity;
import cn.tornerio.kido.activity.MainActivity;
import cn.tornerio.kido.activity.PhoneVerificationActivity;
import cn.tornerio.kido.activity.StartoverActivity;
import cn.tornerio.kido.activity.TabsActivity;
import cn.tornerio.kido.bean.GainToken;
import cn.tornerio.kido.util.Constant;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The one-slot array lets the lambda keep the intent it found; getNextStartedActivity removes
	 * the intent from the shadow's queue, so a second call would not return it again.
	 */
	private static Intent afterSplash() {
		Activity splash = Robolectric.buildActivity(StartoverActivity.class).setup().get();
		Intent[] next = new Intent[1];
		Host.waitFor("the splash to end", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertTrue(splash.isFinishing());
		return next[0];
	}

	@Test
	public void firstLaunchShowsTheGuideOnceThenTheTabs() {
		// The first launch opens the guide and saves qidong as "1"; the second splash sees that
		// flag and opens the tabs instead.
		assertEquals(LeadAcitivity.class.getName(), afterSplash().getComponent().getClassName());
		assertEquals("1", GainToken.getUser(Host.context(), "qidong"));
		assertEquals(TabsActivity.class.getName(), afterSplash().getComponent().getClassName());
	}

	@Test
	public void storedIsBoxSkipsTheSplashOnce() {
		// With isBox saved as true, the splash starts the tabs at once, without waiting, and
		// clears the flag so it applies to one launch only.
		GainToken.saveQidong("isBox", true, Host.context());
		Activity splash = Robolectric.buildActivity(StartoverActivity.class).setup().get();
		assertEquals(TabsActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertFalse(GainToken.getQidong(Host.context(), "isBox"));
	}

	@Test
	public void entryScreenMakesItsFoldersAndOpensRegistrationAndLogin() {
		Activity entry = Robolectric.buildActivity(LoginInfoActivity.class).setup().get();
		// Creating the entry screen makes the image folder and both record folders.
		assertTrue(new File(Constant.IMAGES_PATH).isDirectory());
		assertTrue(new File(Constant.RECORD_ROOT_PATH_RECEIVE).isDirectory());
		assertTrue(new File(Constant.RECORD_ROOT_PATH_SEND).isDirectory());
		entry.findViewById(R.id.textview_regest).performClick();
		assertEquals(PhoneVerificationActivity.class.getName(),
				shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		entry.findViewById(R.id.textview_login).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
	}
}
