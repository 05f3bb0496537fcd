/*
 * Tests MainActivity's startup under Robolectric: the four tabs it builds, the id it keeps as
 * USERID in the USER_ID preferences, the service action it starts, and the value it writes to the
 * NUM preferences when paused. The static fields flag and num are read straight after setup to see
 * whether a start counted as the first one and what count was loaded.
 */
package com.brivelio.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private Context context = RuntimeEnvironment.getApplication();

	@Test
	public void startShowsFourTabsKeepsTheDeviceIdStartsTheServiceAndKeepsNum() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// With a device id set, the test expects that exact string to be stored as USERID.
		shadowOf(tm).setDeviceId("358240051111110");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

		String[] labels = { "New", "Popular", "All", "Chat" };
		Class<?>[] activities = { TipWebView.class, SMSWebView.class, JokesWebView.class, ChatActivity.class };
		TabHost tabHost = main.get().getTabHost();
		for (int i = 0; i < 4; i++) {
			tabHost.setCurrentTab(i);
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabHost).getCurrentTabSpec());
			assertEquals(labels[i], spec.getIndicatorLabel());
			assertNotNull(spec.getIndicatorIcon());
			assertEquals(activities[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("358240051111110", context.getSharedPreferences("USER_ID", 0).getString("USERID", null));
		Intent service = shadowOf(main.get()).getNextStartedService();
		assertEquals("com.brivelio.photo.service", service.getAction());

		// The test sets num directly and then pauses, to show that pausing writes the current
		// value under NUM.
		MainActivity.num = 7;
		main.pause();
		assertEquals(7, context.getSharedPreferences("NUM", 0).getInt("NUM", 0));
	}

	@Test
	public void aDeviceWithoutAnIdStillGetsOneSoOnlyTheFirstStartIsTheFirst() {
		// No device id is set here, yet an id must still be stored, and flag must be true on this
		// start because nothing was stored before.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(true, MainActivity.flag);
		String kept = context.getSharedPreferences("USER_ID", 0).getString("USERID", null);
		assertNotNull(kept);

		// The second start finds the stored id, so flag must be false and the id must stay
		// unchanged.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(false, MainActivity.flag);
		assertEquals(kept, context.getSharedPreferences("USER_ID", 0).getString("USERID", null));
	}

	@Test
	public void laterStartKeepsTheStoredIdAndReadsNum() {
		// Preferences are seeded before the start. The stored id must win over the different
		// device id set below, and num must come back as 3 from NUM.
		context.getSharedPreferences("USER_ID", 0).edit().putString("USERID", "first-id").commit();
		context.getSharedPreferences("NUM", 0).edit().putInt("NUM", 3).commit();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("other-id");

		Robolectric.buildActivity(MainActivity.class).setup();

		assertEquals(false, MainActivity.flag);
		assertEquals(3, MainActivity.num);
		assertEquals("first-id", context.getSharedPreferences("USER_ID", 0).getString("USERID", null));
	}
}
