/*
 * Checks that the do-not-disturb switch on the call settings screen is written to shared
 * preferences, outlives the screen, and decides whether a call push posts a notification.
 * toggleThenCall runs one whole round: open, tap, close, push, count. The test calls it twice, so
 * the second run starts from the value the first run stored.
 */
package com.callabex.world.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Switch;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.utils.PushHandle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallSettingsActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Opens the screen, taps its switch, closes it, and counts the notifications after a call push. */
	private int toggleThenCall(boolean wasOn) {
		ActivityController<CallSettingsActivity> c = Robolectric.buildActivity(CallSettingsActivity.class, new Intent()).setup();
		Switch dnd = c.get().findViewById(R.id.switchSaveIncoming);
		assertEquals(wasOn, dnd.isChecked());
		// The tap flips the switch, and the stored PREFS_DISABLE_WEBRTC flag must follow it at
		// once, before the screen closes.
		dnd.performClick();
		assertEquals(!wasOn, SpikaEnterpriseApp.getSharedPreferences().getCustomBoolean("PREFS_DISABLE_WEBRTC"));
		c.pause().stop().destroy();
		Context app = RuntimeEnvironment.getApplication();
		// A TYPE_CALL push handled after the screen is destroyed, so only the stored preference
		// can change its outcome.
		PushHandle.handlePushNotification(null, null, "Ana", PushHandle.TYPE_CALL, null, null, "385912222222", null, null,
				null, null, "session-1", "10.0.0.2", app);
		AppHost.idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void doNotDisturbIsKeptAndDropsCallPushes() {
		// The first run turns the switch on, and the push then posts no notification. The second
		// run turns it off again, and the push posts one.
		assertEquals(0, toggleThenCall(false));
		assertEquals(1, toggleThenCall(true));
	}
}
