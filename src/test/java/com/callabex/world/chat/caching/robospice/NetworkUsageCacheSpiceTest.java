/*
 * Tests GetNumberOfSentAndReceivedMessages, which counts stored messages. Three messages are
 * inserted with the last constructor argument true only for id 2. The expected result [1, 2] means
 * the first element counts the flagged message and the second counts the other two.
 */
package com.callabex.world.chat.caching.robospice;

import static org.junit.Assert.assertEquals;

import com.callabex.world.AppHost;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.greendao.Message;
import com.callabex.world.settings.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 18: counts of the stored messages sent and received. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUsageCacheSpiceTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void sentThenReceived() {
		BaseActivity host = AppHost.launch(AccountActivity.class, null);
		// Ids run from 1 to 3; only id 2 gets true as the last argument.
		for (long id = 1; id <= 3; id++) {
			host.getDaoSession().getMessageDao().insert(new Message(id, 1L, 0L, 0L, "m", 1, 0L, 0L, null, null, 1, id == 2));
		}
		assertEquals(Arrays.asList(1, 2), AppHost.run(host.offlineSpiceManager, new NetworkUsageCacheSpice.GetNumberOfSentAndReceivedMessages(host)));
	}
}
