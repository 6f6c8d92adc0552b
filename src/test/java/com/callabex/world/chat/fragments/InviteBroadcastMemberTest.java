/*
 * Drives the invite screen for broadcast members through the app's own screens. setUp opens the
 * main activity, waits for contact sync and the broadcast list, then opens the broadcast's profile
 * and its members screen. Position 0 of the list is not a contact, and the non-member contacts
 * follow it. rows(n) waits for n of them and reads their names, check(row) taps a row's checkbox,
 * and members() reads the broadcast's member ids from the server.
 */
package com.callabex.world.chat.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.MainActivity;
import com.callabex.world.chat.ManageBroadcastMembersActivity;
import com.callabex.world.chat.ProfileBroadcastActivity;
import com.callabex.world.chat.api.robospice.BroadcastSpice;
import com.callabex.world.chat.caching.robospice.BroadcastCacheSpice;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.Broadcast;
import com.callabex.world.chat.models.BroadcastMember;
import com.callabex.world.chat.models.greendao.ContactDao;
import com.callabex.world.chat.views.pulltorefresh.PullToRefreshListView;
import com.callabex.world.contacts.ContactFromAddressBook;
import com.callabex.world.contacts.ContactInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InviteBroadcastMemberTest {

	private ManageBroadcastMembersActivity a;
	private ListView list;

	/** Home, broadcasts, "Family", members: as the program opens the invite list. */
	@Before
	public void setUp() throws Exception {
		AppHost.start();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("hr");
		MainActivity main = AppHost.launch(MainActivity.class, new Intent());
		ContactDao contacts = SpikaEnterpriseApp.getDaoSession().getContactDao();
		// Setup waits for four favourite contacts before opening the broadcasts tab.
		AppHost.await(() -> contacts.queryBuilder().where(ContactDao.Properties.Is_favorite.eq(true)).count() == 4);
		main.findViewById(R.id.tabBroadcasts).performClick();
		ListView broadcasts = main.findViewById(R.id.broadcastsList);
		// It waits for one broadcast row and two stored member rows, so the members screen has
		// data to compare against.
		AppHost.await(() -> broadcasts.getAdapter().getCount() == 1 && SpikaEnterpriseApp.getDaoSession().getBroadcastMembersDao().count() == 2);
		broadcasts.performItemClick(null, 0, 0);
		// Each activity is launched from the intent the previous one started, following the same
		// path a user takes.
		ProfileBroadcastActivity profile = AppHost.launch(ProfileBroadcastActivity.class, shadowOf(main).getNextStartedActivity());
		profile.findViewById(R.id.membersBroadcast).performClick();
		a = AppHost.launch(ManageBroadcastMembersActivity.class, shadowOf(profile).getNextStartedActivity());
		list = ((PullToRefreshListView) a.findViewById(R.id.main_list_view)).getRefreshableView();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** The names of the rows once there are n of them. */
	private String rows(int n) {
		// The adapter count is n + 1 because position 0 is not a contact row, so names are read
		// from positions 1 to n.
		AppHost.await(() -> list.getAdapter().getCount() == n + 1);
		StringBuilder b = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			b.append(((ContactFromAddressBook) list.getAdapter().getItem(i)).name).append(';');
		}
		return b.toString();
	}

	private void check(int row) {
		// Builds a new view for adapter position row + 1, skipping position 0, and clicks its
		// checkbox.
		list.getAdapter().getView(row + 1, null, list).findViewById(R.id.item_check).performClick();
	}

	private String members() {
		StringBuilder b = new StringBuilder();
		for (BroadcastMember m : AppHost.run(a.spiceManager, new BroadcastSpice.GetBroadcasts()).broadcast_list.get(0).broadcast_members) {
			b.append(m.user_id).append(';');
		}
		return b.toString();
	}

	@Test
	public void invitesSearchedAndSelectedNonMembers() {
		assertEquals("Luka Jurić;Petra Novak;", rows(2));
		((EditText) a.findViewById(R.id.etSearchUsers)).setText("pet");
		// Typing "pet" narrows the list to a single row.
		assertEquals("Petra Novak;", rows(1));
		check(0);
		TextView chosen = a.findViewById(R.id.invitedPeople);
		assertEquals(a.getString(R.string.selected_users) + "Petra Novak", chosen.getText().toString());
		a.findViewById(R.id.inviteBroadcastMembers).performClick();
		// After the invite, the invited contact leaves the non-member list, the selection text
		// goes back to just its prefix and the server lists three members.
		AppHost.await(() -> "Luka Jurić;".equals(rows(1)));
		assertEquals(a.getString(R.string.selected_users), chosen.getText().toString());
		assertEquals("385912222222;385913333333;385914444444;", members());
	}

	@Test
	public void secondTapDeselectsRowOpensProfileFailedInviteChangesNothing() {
		rows(2);
		check(0);
		check(1);
		// Tapping row 0, then row 1, then row 0 again deselects row 0 and leaves only row 1
		// selected.
		check(0);
		assertEquals(a.getString(R.string.selected_users) + "Petra Novak", ((TextView) a.findViewById(R.id.invitedPeople)).getText().toString());
		// Clicking position 1, the first contact row, opens ContactInfoActivity with that contact
		// as the "contact" extra.
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactInfoActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Luka Jurić", ((ContactFromAddressBook) open.getParcelableExtra("contact")).name);
		// The host is stopped before the invite, and the test then expects a dialog with a
		// message. The database still holds two non-members and the list is unchanged.
		AppHost.stop();
		a.findViewById(R.id.inviteBroadcastMembers).performClick();
		AppHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage) != null);
		Broadcast family = a.getIntent().getParcelableExtra("broadcast");
		assertEquals(2, AppHost.run(a.offlineSpiceManager, new BroadcastCacheSpice.GetNonMembers(a, family, true)).size());
		assertEquals("Luka Jurić;Petra Novak;", rows(2));
	}
}
