/*
 * Tests UserCacheSpice against the local User table. UpdateUser overwrites a stored user's fields,
 * and BlockUser and UnBlockUser flip its blocked flag. Requests for a user who is not stored add
 * no row. One user is inserted first with a short last name and no status; the second user exists
 * only in memory.
 */
package com.callabex.world.chat.caching;

import static org.junit.Assert.*;

import com.callabex.world.AppHost;
import com.callabex.world.chat.caching.robospice.UserCacheSpice;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.models.greendao.UserDao;
import com.callabex.world.settings.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the stored users updated, blocked and unblocked; users not stored stay out. */
@RunWith(RobolectricTestRunner.class)
public class UserCachingTest {

	private BaseActivity host;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		host = AppHost.launch(AccountActivity.class, null);
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void storedUserIsUpdatedBlockedAndUnblocked() {
		UserDao dao = host.getDaoSession().getUserDao();
		// The short last name, empty status and unblocked flag make each later change visible.
		dao.insert(new com.callabex.world.chat.models.greendao.User(385912222222L, "Ana", "K", null, null, "", false, 1L));
		User ana = new User();
		ana.id = 385912222222L;
		ana.firstname = "Ana";
		ana.lastname = "Kovačić";
		ana.status = "At work";
		// petra has only an id. Updating and blocking it must not create a row, as the null load
		// and the final count of 1 show.
		User petra = new User();
		petra.id = 385914444444L;
		AppHost.run(host.offlineSpiceManager, new UserCacheSpice.UpdateUser(host, ana));
		AppHost.run(host.offlineSpiceManager, new UserCacheSpice.UpdateUser(host, petra));
		AppHost.run(host.offlineSpiceManager, new UserCacheSpice.BlockUser(host, 385914444444L));
		// The stored user takes the new last name and status from the update.
		assertEquals("Kovačić At work", dao.load(385912222222L).getLastname() + " " + dao.load(385912222222L).getStatus());
		assertNull(dao.load(385914444444L));
		AppHost.run(host.offlineSpiceManager, new UserCacheSpice.BlockUser(host, 385912222222L));
		assertEquals(true, dao.load(385912222222L).getIsBlocked());
		AppHost.run(host.offlineSpiceManager, new UserCacheSpice.UnBlockUser(host, 385912222222L));
		assertEquals(false, dao.load(385912222222L).getIsBlocked());
		assertEquals(1, dao.count());
	}
}
