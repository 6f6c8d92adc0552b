/*
 * Tests ContactCacheSpice. Syncing an address book against the server yields favourites, stored
 * Contact rows, blocked flags and "double" entries for contacts with more than one phone id.
 * Requests run on the offline manager. SycroniseData and GetDataWithRefresh return stored data at
 * once and pass the server's view to a callback, which the tests await. describe turns contacts
 * into sorted strings so assertions don't depend on list order. BOOK is a fixed four-person
 * address book, and the second person has two phone ids.
 */
package com.callabex.world.chat.caching;

import static org.junit.Assert.*;

import com.callabex.world.AppHost;
import com.callabex.world.chat.api.robospice.BackgroundDataChatSpice;
import com.callabex.world.chat.caching.robospice.BackgroundChatDataCacheSpice;
import com.callabex.world.chat.caching.robospice.ContactCacheSpice;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.Chat;
import com.callabex.world.chat.models.greendao.Contact;
import com.callabex.world.chat.models.greendao.ContactDao;
import com.callabex.world.contacts.ContactFromAddressBook;
import com.callabex.world.settings.AccountActivity;

import com.octo.android.robospice.request.SpiceRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

/** Job 13 (calls): the stored contacts, the server's favourites and blocked users. */
@RunWith(RobolectricTestRunner.class)
public class ContactCachingTest {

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

	private <T> T off(SpiceRequest<T> request) {
		return AppHost.run(host.offlineSpiceManager, request);
	}

	/**
	 * Builds an address-book entry with local id -1, the given id as its contact id, one
	 * "+"-prefixed phone per phone id and the raw ids as phone ids. A null email gives an empty
	 * email list.
	 */
	private static ContactFromAddressBook person(String id, String name, String email, String... phoneIds) {
		List<String> phones = new ArrayList<>();
		for (String p : phoneIds) {
			phones.add("+" + p);
		}
		return new ContactFromAddressBook(-1, name, email == null ? new ArrayList<>() : Arrays.asList(email), phones,
				Arrays.asList(phoneIds), null, null, false, false, id, "", "", "", -1, -1, null, false);
	}

	private static final List<ContactFromAddressBook> BOOK = Arrays.asList(person("1", "Ana", "ana@x.hr", "385912222222"),
			person("2", "Marko", null, "385913333333", "385914444444"), person("3", "Luka", null, "385915555555"),
			person("4", "Maja", "maja@x.hr", "385987654321"));

	/** Each contact as "name phoneId serverId [blocked] [double]", sorted. */
	private static List<String> describe(List<?> contacts) {
		List<String> out = new ArrayList<>();
		for (Object o : contacts) {
			ContactFromAddressBook c = (ContactFromAddressBook) o;
			// Entries that wrap a server user print "user" and that user's id instead of name,
			// phone id and server id; the flags are appended either way.
			out.add((c.user != null ? "user " + c.user.id : c.name + " " + c.phoneId + " " + c.serverId)
					+ (c.isBlocked ? " blocked" : "") + (c.justFavoriteDouble ? " double" : ""));
		}
		Collections.sort(out);
		return out;
	}

	private List<?> sync(List<ContactFromAddressBook> book) {
		AtomicReference<List<ContactFromAddressBook>> fresh = new AtomicReference<>();
		// The immediate result is asserted empty on every call, and the synced favourites arrive
		// only through the callback.
		assertTrue(off(new ContactCacheSpice.SycroniseData(host, host.spiceManager, book, true, fresh::set)).isEmpty());
		AppHost.await(() -> fresh.get() != null);
		return fresh.get();
	}

	private List<?> get(boolean justFavorites, boolean withoutFavorites, boolean withoutDoubles, boolean hasEmail) {
		return off(new ContactCacheSpice.GetData(host, host.spiceManager, justFavorites, withoutFavorites, withoutDoubles, hasEmail));
	}

	/**
	 * There are four entries for three people. The second person appears once per phone id, and
	 * the second of those entries is the double; the fourth book entry is not a favourite.
	 */
	private static final List<String> FAVOURITES = Arrays.asList("Ana 385912222222 2", "Luka 385915555555 5 blocked",
			"Marko 385913333333 3", "Marko 385914444444 4 double");

	@Test
	public void syncMakesFavouritesWithDoubleContactsAndBlockedFlags() {
		assertEquals(FAVOURITES, describe(sync(BOOK)));
	}

	@Test
	public void anEmptyBookSyncsRefreshesAndThenTakesItsFirstContact() {
		// An empty book gives empty sync and refresh results. A later RefreshLocalContacts with
		// one entry still stores it as row 1.
		assertTrue(sync(new ArrayList<>()).isEmpty());
		AtomicReference<List<ContactFromAddressBook>> fresh = new AtomicReference<>();
		off(new ContactCacheSpice.GetDataWithRefresh(host, host.spiceManager, true, false, fresh::set));
		AppHost.await(() -> fresh.get() != null);
		assertTrue(fresh.get().isEmpty());
		off(new ContactCacheSpice.RefreshLocalContacts(host, host.spiceManager, Arrays.asList(BOOK.get(0)), null));
		assertEquals("Ana", host.getDaoSession().getContactDao().load(1L).getName());
	}

	@Test
	public void refreshAddsNoSecondDoubleAndListsFilter() {
		List<ContactFromAddressBook> book = new ArrayList<>(BOOK);
		book.add(person("5", "Ivan", null, AppHost.ME)); // the user's own entry, which no list shows
		sync(book);
		AtomicReference<List<ContactFromAddressBook>> fresh = new AtomicReference<>();
		off(new ContactCacheSpice.GetDataWithRefresh(host, host.spiceManager, true, false, fresh::set));
		AppHost.await(() -> fresh.get() != null);
		assertEquals(FAVOURITES, describe(fresh.get()));
		assertEquals(6, host.getDaoSession().getContactDao().count());
		// With doubles left out, the count is four rather than the five contact rows.
		assertEquals(4, get(false, false, true, false).size());
		// Without favourites, only the non-favourite remains, with an empty phone id and server id
		// -1.
		assertEquals(Arrays.asList("Maja  -1"), describe(get(false, true, false, false)));
		// Only the two book entries with an email address pass the email filter.
		assertEquals(2, get(false, false, false, true).size());
		assertEquals(Arrays.asList("Ana 385912222222 2"), describe(get(true, false, false, true)));
	}

	@Test
	public void blockAndUnblockByServerIdThenTheBlockedList() {
		sync(Arrays.asList(BOOK.get(0), BOOK.get(1)));
		// Blocking and unblocking work both by a single server id and by a comma-separated list.
		// After this sequence only the second person's second phone id stays blocked.
		off(new ContactCacheSpice.BlockContact(host, 385912222222L));
		off(new ContactCacheSpice.BlockMoreContact(host, "385913333333,385914444444"));
		off(new ContactCacheSpice.UnBlockMoreContact(host, "385913333333"));
		off(new ContactCacheSpice.UnBlockContact(host, 385912222222L));
		AtomicReference<List<ContactFromAddressBook>> fresh = new AtomicReference<>();
		// The stored result lists only that contact. The callback adds the server's blocked user,
		// who matches no contact.
		List<?> stored = off(new ContactCacheSpice.GetBlockedContact(host, host.spiceManager, fresh::set));
		assertEquals(Arrays.asList("Marko 385914444444 4 blocked double"), describe(stored));
		AppHost.await(() -> fresh.get() != null);
		// the server's blocked user who is no contact comes wrapped
		assertEquals(Arrays.asList("Marko 385914444444 4 blocked double", "user 385915555555"), describe(fresh.get()));
	}

	@Test
	public void chatIdFavouritesWithTheirChatAndAddressBookChanges() {
		sync(BOOK);
		// Message 101 reaches the server and GetData stores chat 1, so UpdateContactChatId can
		// link contact 1 to an existing chat.
		AppHost.run(host.spiceManager, new BackgroundDataChatSpice.ReceiveMessages("1", "101", true));
		AtomicReference<Object> done = new AtomicReference<>();
		off(new BackgroundChatDataCacheSpice.GetData(host.getDaoSession(), host.spiceManager, "1", "0", done::set));
		AppHost.await(() -> done.get() != null);
		assertEquals(1, off(new ContactCacheSpice.UpdateContactChatId(host, 1L, 1)).chatId);
		done.set(null);
		// a favourite's chat: newest message first, the newest stored id, the names of those who saw it
		Chat chat = ((ContactFromAddressBook) off(new ContactCacheSpice.GetDataWithRefresh(host, host.spiceManager, true, true, done::set)).get(0)).chat;
		// The four values are joined with spaces: message count, the first (newest) id, the newest
		// stored id and seen_by.
		assertEquals("4 104 104 Ivan Horvat", chat.messages.size() + " " + chat.messages.get(0).id + " " + chat.lastMessageIdStoredInDatabase + " " + chat.seen_by);
		AppHost.await(() -> done.get() != null);
		// In the new book the first person is renamed, the second keeps only the second phone id,
		// the third is unchanged and the fourth is replaced by a new person.
		List<ContactFromAddressBook> book = Arrays.asList(person("1", "Ana K", "ana@x.hr", "385912222222"),
				person("2", "Marko", null, "385914444444"), BOOK.get(2), person("9", "Ivo", null, "385919999999"));
		List<?> favourites = off(new ContactCacheSpice.RefreshLocalContacts(host, host.spiceManager, book, null));
		assertEquals(Arrays.asList("Ana K 385912222222 2", "Luka 385915555555 5 blocked", "Marko 385914444444 4 double"), describe(favourites));
		ContactDao dao = host.getDaoSession().getContactDao();
		Contact marko = dao.load(2L);
		// Row 2 is no longer a favourite, has an empty phone id and chat id 0, and keeps only the
		// remaining number. Row 1 keeps its chat id, row 4 is deleted and the new person is stored
		// as row 6.
		assertEquals(Arrays.asList(false, "", 0L, "385914444444"), Arrays.asList(marko.getIs_favorite(), marko.getPhone_id(), marko.getChat_id(), marko.getPhone_ids()));
		assertEquals(Long.valueOf(1), dao.load(1L).getChat_id());
		assertEquals(null, dao.load(4L));
		assertEquals("Ivo", dao.load(6L).getName());
	}
}
