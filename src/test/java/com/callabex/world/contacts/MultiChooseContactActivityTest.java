/*
 * Tests MultiChooseContactActivity started for a result from MainActivity. setUp waits until the
 * first-start import has stored four favourites, so the chooser opens on a finished contact table.
 * The tests cover listing, search, ticking a row and accepting. They also cover the email mode,
 * which lists only contacts with an email. The names helper waits for the expected row count
 * before reading the adapter.
 */
package com.callabex.world.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.MainActivity;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.greendao.ContactDao;
import com.callabex.world.chat.views.pulltorefresh.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MultiChooseContactActivityTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("hr");
		main = AppHost.launch(MainActivity.class, new Intent());
		ContactDao contacts = SpikaEnterpriseApp.getDaoSession().getContactDao();
		// Waits on the database rather than on a list view.
		AppHost.await(() -> contacts.queryBuilder().where(ContactDao.Properties.Is_favorite.eq(true)).count() == 4);
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** The names the list shows once it holds n rows. */
	private static String names(MultiChooseContactActivity a, int n) {
		// The adapter fills and filters asynchronously, so the names are read only once it holds n
		// rows.
		AppHost.await(() -> a.adapter.getCount() == n);
		StringBuilder b = new StringBuilder();
		for (ContactFromAddressBook c : a.adapter.getData()) {
			b.append(c.name).append(';');
		}
		return b.toString();
	}

	@Test
	public void choosesAddressBookContactsWithSearch() {
		// Request code 3 without the email flag lists every contact the chooser offers.
		MultiChooseContactActivity.startWithResult(main, 3);
		MultiChooseContactActivity a = AppHost.launch(MultiChooseContactActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("Maja Perić;Zoran Horvat;", names(a, 2));
		((EditText) a.findViewById(R.id.etSearchContact)).setText("ZOR");
		assertEquals("Zoran Horvat;", names(a, 1));
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.mainListView)).getRefreshableView();
		// Builds row 0's view from the adapter and clicks its checkbox; the tick is stored per
		// contact, so the accept button sees it.
		a.adapter.getView(0, null, list).findViewById(R.id.item_check).performClick();
		a.findViewById(R.id.acceptButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		ArrayList<ContactFromAddressBook> chosen = shadowOf(a).getResultIntent().getParcelableArrayListExtra("contacts");
		assertEquals(1, chosen.size());
		assertEquals("Zoran Horvat", chosen.get(0).name);
		// The chosen contact's phone comes back in its written form with spaces.
		assertEquals("+44 20 7946 0000", chosen.get(0).phones.get(0));
	}

	@Test
	public void withEmailListsOnlyContactsWithEmail() {
		MultiChooseContactActivity.startWithResult(main, 4, true);
		MultiChooseContactActivity a = AppHost.launch(MultiChooseContactActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("Maja Perić;", names(a, 1));
		a.findViewById(R.id.acceptButton).performClick();
		// Accepting with nothing ticked returns an empty list rather than no list.
		assertEquals(0, shadowOf(a).getResultIntent().getParcelableArrayListExtra("contacts").size());
	}
}
