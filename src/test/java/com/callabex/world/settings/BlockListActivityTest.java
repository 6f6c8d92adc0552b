/*
 * Robolectric tests of the blocked-contacts screen, run against the chat server that AppHost
 * starts before each test and stops after it. A swipe on a row unblocks that contact. The row
 * disappears from the list, and the server's block list and the local ContactDao follow. rows() is
 * the step both tests share: it waits until the list has laid out the expected rows, reads their
 * names in order, and can swipe one of them.
 */
package com.callabex.world.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.MainActivity;
import com.callabex.world.chat.api.robospice.UserSpice;
import com.callabex.world.chat.caching.robospice.ContactCacheSpice;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.greendao.ContactDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlockListActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Waits for the rows the list shows (laid out), then swipes row i by dx unless dx is 0. */
	private String rows(BlockListActivity a, int n, int i, int dx) {
		ListView list = a.findViewById(R.id.mainListView);
		// Each check advances the main looper 20 ms so queued work and layout run. The wait ends
		// only when the adapter count and the laid-out child count both equal n, because
		// getChildAt below needs real child views.
		AppHost.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return a.adapter.getCount() == n && list.getChildCount() == n;
		});
		StringBuilder b = new StringBuilder();
		for (int k = 0; k < n; k++) {
			b.append(((TextView) list.getChildAt(k).findViewById(R.id.item_name)).getText()).append(';');
		}
		if (dx != 0) {
			View row = list.getChildAt(i);
			// A DOWN at x=500 and an UP at 500+dx, with no MOVE between them, make the swipe. With
			// dx=600 the finger ends at 1100; with -600 it ends at -100.
			row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 10, 0));
			row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500 + dx, 10, 0));
		}
		return b.toString();
	}

	@Test
	public void swipeUnblocksOnServerThenLocally() {
		BlockListActivity a = AppHost.launch(BlockListActivity.class, new Intent());
		assertEquals("Luka Jurić;", rows(a, 1, 0, 600));
		// Waiting until no rows are left lets the unblock finish before the empty-state view and
		// the server are checked.
		rows(a, 0, 0, 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.noItems).getVisibility());
		assertTrue(AppHost.run(a.spiceManager, new UserSpice.GetBlockedContact()).blocked_users.isEmpty());
	}

	@Test
	public void storedContactsSearchUnblockAndFailure() {
		MainActivity main = AppHost.launch(MainActivity.class, new Intent());
		ContactDao contacts = SpikaEnterpriseApp.getDaoSession().getContactDao();
		// Launching MainActivity fills the local contact store; this waits until exactly one
		// stored contact is marked blocked, so the later counts start from a known state.
		AppHost.await(() -> contacts.queryBuilder().where(ContactDao.Properties.Is_blocked.eq(true)).count() == 1);
		// Blocks a second number through the server, so the block list should show two names.
		AppHost.run(main.spiceManager, new UserSpice.BlockContact("385914444444"));
		BlockListActivity a = AppHost.launch(BlockListActivity.class, new Intent());
		assertEquals("Luka Jurić;Petra Novak;", rows(a, 2, 0, 0));
		EditText search = a.findViewById(R.id.etSearchBlockContact);
		search.setText("PET");
		// The search "PET" matches Petra Novak regardless of case, and the left swipe (dx -600)
		// unblocks her. Clearing the search then leaves only Luka Jurić, and the server and the
		// store each hold one block.
		assertEquals("Petra Novak;", rows(a, 1, 0, -600));
		search.setText("");
		assertEquals("Luka Jurić;", rows(a, 1, 0, 0));
		assertEquals(1, AppHost.run(a.spiceManager, new UserSpice.GetBlockedContact()).blocked_users.size());
		assertEquals(1, contacts.queryBuilder().where(ContactDao.Properties.Is_blocked.eq(true)).count());

		// With the server stopped, the next swipe must fail: an error dialog appears, and the
		// contact stays blocked both on screen and in the store.
		AppHost.stop();
		rows(a, 1, 0, 600);
		AppHost.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage) != null);
		// Reloads the contacts through the offline spice manager. The list must still show the one
		// contact the failed unblock left in place.
		AppHost.run(a.offlineSpiceManager, new ContactCacheSpice.GetData(a, a.spiceManager, true, false, false));
		assertEquals("Luka Jurić;", rows(a, 1, 0, 0));
		assertEquals(1, contacts.queryBuilder().where(ContactDao.Properties.Is_blocked.eq(true)).count());
	}
}
