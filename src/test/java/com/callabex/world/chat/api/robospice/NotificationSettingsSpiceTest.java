/*
 * Sends one notification-settings update through the account screen's spice manager to the local
 * server and expects reply code 2000.
 */
package com.callabex.world.chat.api.robospice;

import static org.junit.Assert.assertEquals;

import com.callabex.world.AppHost;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.settings.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: the notification settings sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsSpiceTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void settingsAreAccepted() {
		BaseActivity host = AppHost.launch(AccountActivity.class, null);
		// Only the reply code is checked here, not what the server keeps of the three values.
		assertEquals(2000, AppHost.run(host.spiceManager, new NotificationSettingsSpice.UpdateNotificationSettings(1, 0, 1)).getCode());
	}
}
