/*
 * Tests ContactsManage reading the device address book, storing it in ContactDao with server
 * matches, and writing vCards. The read helper writes a JSON contact list to a temporary file and
 * installs it as the contacts source. It then runs checkForUpdates and waits for the callback's
 * list. The first-start test checks what MainActivity's import leaves in the database.
 */
package com.callabex.world.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.MainActivity;
import com.callabex.world.chat.models.greendao.Contact;
import com.callabex.world.chat.models.greendao.ContactDao;
import com.callabex.world.settings.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

import device.ContactsProviderStandIn;

/** Job 13: the address book read, stored and matched with the server's users; vCards. */
@RunWith(RobolectricTestRunner.class)
public class ContactsManageTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
		// Set before each test; under it "091 333 3333" comes out as the id 385913333333.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("hr");
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void firstStartImportsTheAddressBookAndShowsTheFavourites() {
		MainActivity main = AppHost.launch(MainActivity.class, null);
		ListView favourites = main.findViewById(R.id.favouritesList);
		AppHost.await(() -> favourites.getAdapter().getCount() == 4);
		ContactDao dao = main.getDaoSession().getContactDao();
		// Six contacts are stored and four of them are favourites; the rows are ordered by name so
		// the joined strings compare in a fixed order.
		assertEquals(6, dao.count());
		List<String> favs = new ArrayList<>();
		for (Contact c : dao.queryBuilder().where(ContactDao.Properties.Is_favorite.eq(true)).orderAsc(ContactDao.Properties.Name).list()) {
			favs.add(c.getName() + " " + c.getPhone_id() + " " + c.getServer_id() + (c.getIs_blocked() ? " blocked" : ""));
		}
		assertEquals(Arrays.asList("Ana Kovačić 385912222222 2", "Luka Jurić 385915555555 5 blocked",
				"Marko Babić 385913333333 3", "Petra Novak 385914444444 4"), favs);
	}

	/**
	 * Writes the JSON as UTF-8 so accented names survive, then waits until the callback has set a
	 * list.
	 */
	private List<ContactFromAddressBook> read(String json) throws Exception {
		Path file = Files.createTempFile("contacts", ".json");
		Files.write(file, json.getBytes(StandardCharsets.UTF_8));
		ContactsProviderStandIn.install(file);
		// An AtomicReference carries the callback's list to the waiting test, which polls until it
		// is set.
		AtomicReference<List<ContactFromAddressBook>> out = new AtomicReference<>();
		new ContactsManage().checkForUpdates(app, out::set, false);
		AppHost.await(() -> out.get() != null);
		return out.get();
	}

	@Test
	public void numbersAreNormalisedAndNamelessOrRepeatedEntriesDropped() throws Exception {
		List<ContactFromAddressBook> list = read("{\"contacts\": ["
				+ "{\"name\": \"Ana\", \"phones\": [\"+385 91 222 2222\"]},"
				+ "{\"name\": \"0915555555\", \"phones\": [\"0915555555\"]},"
				+ "{\"name\": \"Ana\", \"phones\": [\"+385 91 222 2222\"]},"
				+ "{\"name\": \"Marko\", \"phones\": [\"091 333 3333\", \"00385914444444\"], \"emails\": [\"m@x.hr\", \"a@x.hr\"]}]}");
		// Four entries give two: one entry whose name is only its own number is dropped, and an
		// exact repeat of another entry is dropped.
		assertEquals(2, list.size());
		assertEquals("Ana", list.get(0).name);
		assertEquals(Arrays.asList("385912222222"), list.get(0).phonesIds);
		ContactFromAddressBook marko = list.get(1);
		// Phones and emails come back sorted as text, and phonesIds follow phones in order:
		// "00385914444444" becomes 385914444444 and "091 333 3333" becomes 385913333333.
		assertEquals(Arrays.asList("00385914444444", "091 333 3333"), marko.phones);
		assertEquals(Arrays.asList("385914444444", "385913333333"), marko.phonesIds);
		assertEquals(Arrays.asList("a@x.hr", "m@x.hr"), marko.emails);
		assertEquals("4", marko.contactId);
		// with no context there is nothing to read and no dialog to show
		AtomicReference<List<ContactFromAddressBook>> none = new AtomicReference<>();
		// The callback still fires, with an empty list, so callers can wait on it either way.
		new ContactsManage().checkForUpdates(null, none::set, true);
		AppHost.await(() -> none.get() != null);
		assertTrue(none.get().isEmpty());
	}

	@Test
	public void vCardOfAContactIsReadAndWritten() throws Exception {
		AccountActivity host = AppHost.launch(AccountActivity.class, null);
		ContactFromAddressBook ana = new ContactFromAddressBook();
		ana.contactId = "1";
		File out = new File(app.getCacheDir(), "ana.vcf");
		ContactsManage manage = new ContactsManage();
		// Contact id "1" gives a card with the contact's full name and CELL number, and writing to
		// a file produces exactly the same text.
		String card = manage.createVCardForContactLikeString(host, ana, null);
		assertTrue(card, card.contains("FN:Ana Kovačić") && card.contains("TEL;TYPE=CELL:+385 91 222 2222"));
		assertTrue(manage.createVCardForContact(host, ana, out.getPath()));
		assertEquals(card, new String(Files.readAllBytes(out.toPath())));
		// An unknown contact id gives null for the string and false for the file write.
		ana.contactId = "99";
		assertNull(manage.createVCardForContactLikeString(host, ana, null));
		assertEquals(false, manage.createVCardForContact(host, ana, out.getPath()));
	}
}
