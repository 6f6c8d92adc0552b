/*
 * Tests StatusCacheSpice.GetData, which returns the stored status at once with code 2000 and
 * passes the server's status to a callback, storing it on the user row. The loop runs twice: in
 * the first round nothing is stored, so the status is null; in the second the status stored by the
 * first round comes back. Each round awaits the callback and checks the row. The final count of 1
 * shows the refresh updates the row rather than adding one.
 */
package com.callabex.world.chat.caching.robospice;

import static org.junit.Assert.*;

import com.callabex.world.AppHost;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.StatusHolder;
import com.callabex.world.settings.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Job 17: the user's status, stored then refreshed from the server. */
@RunWith(RobolectricTestRunner.class)
public class StatusCacheSpiceTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void statusIsStoredThenRefreshed() {
		BaseActivity host = AppHost.launch(AccountActivity.class, null);
		// Each round's expected immediate status is whatever the previous round stored.
		for (String stored : new String[] {null, "Available"}) {
			AtomicReference<StatusHolder> fresh = new AtomicReference<>();
			StatusHolder now = AppHost.run(host.offlineSpiceManager, new StatusCacheSpice.GetData(host, host.spiceManager, fresh::set));
			assertEquals(2000, now.getCode());
			assertEquals(stored, now.status);
			AppHost.await(() -> fresh.get() != null);
			assertEquals("Available", fresh.get().status);
			assertEquals("Available", host.getDaoSession().getUserDao().load(385911111111L).getStatus());
		}
		assertEquals(1, host.getDaoSession().getUserDao().count());
	}
}
