/*
 * Tests ContactInfoActivity opened from four sources: a favourite row in MainActivity, a server
 * User, a vCard string and an address-book contact. Each test checks which detail blocks and
 * actions are visible, using the shown helper to flatten a block into text. Block and unblock are
 * confirmed by asking the server for the blocked list. add-to-contact and invite are confirmed
 * through the activity they start. setUp fixes the SIM country to "hr" before each test, and the
 * phone number checks run under that setting.
 */
package com.callabex.world.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.ChatActivity;
import com.callabex.world.chat.MainActivity;
import com.callabex.world.chat.adapters.GlobalModelContactsAdapter;
import com.callabex.world.chat.api.robospice.UserSpice;
import com.callabex.world.chat.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("hr");
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** The texts a details block shows under its header, "-" when the block is hidden. */
	private static String shown(Activity a, int id) {
		// Child 0 is skipped as the header, and each later child must be a TextView; a visible
		// view that is not a ViewGroup yields "", which is how the invite button reads as shown
		// later.
		View v = a.findViewById(id);
		if (v.getVisibility() != View.VISIBLE) {
			return "-";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 1; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(((TextView) ((ViewGroup) v).getChildAt(i)).getText()).append(';');
		}
		return b.toString();
	}

	@Test
	public void favouriteContactShowsNumbersStatusAndBlocks() {
		MainActivity main = AppHost.launch(MainActivity.class, new Intent());
		ListView list = main.findViewById(R.id.favouritesList);
		// The favourites list fills asynchronously, so the test waits for all four rows before
		// searching it.
		AppHost.await(() -> list.getAdapter().getCount() == 4);
		int marko = 0;
		// The row is found by name, so the test does not depend on list order; if the name were
		// absent, getItem would be asked past the end.
		while (!"Marko Babić".equals(((GlobalModelContactsAdapter) list.getAdapter()).getItem(marko).contact.name)) {
			marko++;
		}
		list.performItemClick(null, marko, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertTrue(open.getBooleanExtra("FROM_CONTACT", false));
		ContactInfoActivity a = AppHost.launch(ContactInfoActivity.class, open);
		// Status details load asynchronously, so the wait is on the status text's prefix before
		// the other blocks are read.
		AppHost.await(() -> shown(a, R.id.statusDetails).startsWith("Busy;" + a.getString(R.string.last_online_)));
		assertEquals("Marko Babić", ((TextView) a.findViewById(R.id.profileName)).getText().toString());
		assertEquals("+385913333333;", shown(a, R.id.mobileDetails));
		assertEquals("+38514567890;", shown(a, R.id.phoneDetails));
		assertEquals("-", shown(a, R.id.emailDetails));
		assertEquals("-", shown(a, R.id.otherNumberDetails));
		assertEquals(View.GONE, a.findViewById(R.id.inviteContact).getVisibility());
		TextView block = a.findViewById(R.id.blockContact);
		block.performClick();
		AppHost.await(() -> block.getText().toString().equals(a.getString(R.string.unblock_contact)));
		// The server already holds one blocked user, so blocking brings the list to 2 and
		// unblocking returns it to 1.
		assertEquals(2, AppHost.run(a.spiceManager, new UserSpice.GetBlockedContact()).blocked_users.size());
		block.performClick();
		AppHost.await(() -> block.getText().toString().equals(a.getString(R.string.block_contact)));
		assertEquals(1, AppHost.run(a.spiceManager, new UserSpice.GetBlockedContact()).blocked_users.size());
		a.findViewById(R.id.sendMessage).performClick();
		assertEquals(ChatActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void userWithoutContactBlocksAndAddsToAddressBook() {
		Activity host = AppHost.launch(MainActivity.class, new Intent());
		// Opened with a server User and no address-book contact, so the block button reads
		// block_user rather than block_contact.
		User marko = AppHost.run(((MainActivity) host).spiceManager, new UserSpice.GetProfile("385913333333", true)).user;
		ContactInfoActivity.openProfileInfo(host, null, marko, false);
		ContactInfoActivity a = AppHost.launch(ContactInfoActivity.class, shadowOf(host).getNextStartedActivity());
		assertEquals("Marko", ((TextView) a.findViewById(R.id.profileName)).getText().toString());
		assertEquals("+385913333333;", shown(a, R.id.phoneDetails));
		assertEquals("-", shown(a, R.id.emailDetails));
		assertEquals("Busy;" + a.getString(R.string.last_online_) + ";", shown(a, R.id.statusDetails));
		TextView block = a.findViewById(R.id.blockContact);
		assertEquals(a.getString(R.string.block_user), block.getText().toString());
		block.performClick();
		AppHost.await(() -> block.getText().toString().equals(a.getString(R.string.unblock_contact)));
		assertEquals(2, AppHost.run(a.spiceManager, new UserSpice.GetBlockedContact()).blocked_users.size());
		a.findViewById(R.id.addToContact).performClick();
		Intent add = shadowOf(a).getNextStartedActivity();
		// For a user not in the address book, add-to-contact starts an insert pre-filled with the
		// number.
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("+385913333333", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void vCardAndAddressBookEntryOfferOnlyTheirActions() {
		Activity host = AppHost.launch(MainActivity.class, new Intent());
		// The CELL number goes to mobileDetails and the WORK number to phoneDetails, both
		// normalised: spaces are dropped and a leading 00 becomes +.
		ContactInfoActivity.openProfileInfoWithVCard(host, "BEGIN:VCARD\nVERSION:3.0\nFN:Maja Perić\nTEL;TYPE=CELL:+385 98 765 4321\n"
				+ "TEL;TYPE=WORK:0044 20 7946 0000\nEMAIL:maja.peric@example.com\nEND:VCARD\n");
		ContactInfoActivity a = AppHost.launch(ContactInfoActivity.class, shadowOf(host).getNextStartedActivity());
		assertEquals("Maja Perić", ((TextView) a.findViewById(R.id.profileName)).getText().toString());
		assertEquals("+385987654321;", shown(a, R.id.mobileDetails));
		assertEquals("+442079460000;", shown(a, R.id.phoneDetails));
		assertEquals("maja.peric@example.com;", shown(a, R.id.emailDetails));
		// The four hidden blocks concatenate to "----", so the status, send, block and invite
		// entries are all hidden for a vCard.
		assertEquals("----", shown(a, R.id.statusDetails) + shown(a, R.id.sendMessage) + shown(a, R.id.blockContact) + shown(a, R.id.inviteContact));
		a.findViewById(R.id.addToContact).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals("text/x-vcard", view.getType());
		// For a vCard, add-to-contact views a written vCard file instead of starting an insert.
		assertTrue(new File(view.getData().getPath()).exists());

		// The same TEL appears twice, yet the SMS address below holds one number, kept in its
		// written form with spaces.
		ContactFromAddressBook maja = VCardParser.parseVCard("BEGIN:VCARD\nVERSION:3.0\nFN:Maja\nTEL:+385 98 765 4321\nTEL:+385 98 765 4321\nEND:VCARD\n");
		ContactInfoActivity.openProfileInfo(host, maja, null, false);
		ContactInfoActivity b = AppHost.launch(ContactInfoActivity.class, shadowOf(host).getNextStartedActivity());
		assertEquals("--", shown(b, R.id.sendMessage) + shown(b, R.id.blockContact));
		b.findViewById(R.id.inviteContact).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tellAFriendSms).performClick();
		Intent sms = shadowOf(b).getNextStartedActivity();
		assertEquals("+385 98 765 4321", sms.getStringExtra("address"));
		assertTrue(sms.getStringExtra("sms_body").contains("IVAN-0001"));
	}

	@Test
	public void aNewIntentShowsItsOwnContactWhoseSmsInviteNeedsNoNumber() {
		Activity host = AppHost.launch(MainActivity.class, new Intent());
		// a version 2.1 card may come without a formatted name
		ContactInfoActivity.openProfileInfoWithVCard(host, "BEGIN:VCARD\nVERSION:2.1\nN:Perić;Maja\nTEL;CELL:+385 98 765 4321\nEMAIL:maja@example.com\nEND:VCARD\n");
		// Built with a controller rather than AppHost.launch so that newIntent can reach the same
		// activity instance.
		ActivityController<ContactInfoActivity> screen = Robolectric.buildActivity(ContactInfoActivity.class, shadowOf(host).getNextStartedActivity()).setup();
		ContactInfoActivity.openProfileInfo(host, VCardParser.parseVCard("BEGIN:VCARD\nVERSION:3.0\nFN:Zoran\nEMAIL:zoran@example.com\nEND:VCARD\n"), null, false);
		screen.newIntent(shadowOf(host).getNextStartedActivity());
		AppHost.idle();
		ContactInfoActivity a = screen.get();
		assertEquals("Zoran", ((TextView) a.findViewById(R.id.profileName)).getText().toString());
		// Expected: mobile hidden, email shown, invite visible (a non-group view reads as ""), and
		// add-to-contact hidden.
		assertEquals("-|zoran@example.com;||-", shown(a, R.id.mobileDetails) + "|" + shown(a, R.id.emailDetails) + "|"
				+ shown(a, R.id.inviteContact) + "|" + shown(a, R.id.addToContact));
		a.findViewById(R.id.inviteContact).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tellAFriendSms).performClick();
		// A contact with no phone number still opens the SMS invite, with an empty address.
		assertEquals("", shadowOf(a).getNextStartedActivity().getStringExtra("address"));
	}
}
