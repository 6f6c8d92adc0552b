/*
 * Tests BroadcastCacheSpice requests, which keep broadcasts, their member rows and broadcast
 * messages in the app database and refresh them from the server. On the offline manager, read
 * requests return stored data at once and pass the server's data to a callback later; load() waits
 * for that callback. The contact helper seeds Contact rows so that GetMembers and GetNonMembers
 * can match member user ids to address-book entries. Each test runs on a freshly started host.
 */
package com.callabex.world.chat.caching;

import static org.junit.Assert.*;

import com.callabex.world.AppHost;
import com.callabex.world.chat.api.robospice.BroadcastSpice;
import com.callabex.world.chat.caching.robospice.BroadcastCacheSpice;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.Broadcast;
import com.callabex.world.chat.models.BroadcastMember;
import com.callabex.world.chat.models.GetBroadcastMessagesResponse;
import com.callabex.world.chat.models.Message;
import com.callabex.world.chat.models.greendao.BroadcastMembers;
import com.callabex.world.chat.models.greendao.Contact;
import com.callabex.world.chat.models.greendao.DaoSession;
import com.callabex.world.contacts.ContactFromAddressBook;
import com.callabex.world.chat.utils.Helper;
import com.callabex.world.settings.AccountActivity;

import com.octo.android.robospice.request.SpiceRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

/** Job 12: the broadcasts, their members and messages kept in the app database. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastCachingTest {

	private BaseActivity host;
	private DaoSession db;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		host = AppHost.launch(AccountActivity.class, null);
		db = host.getDaoSession();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	private <T> T off(SpiceRequest<T> request) {
		return AppHost.run(host.offlineSpiceManager, request);
	}

	/** The server's broadcasts, once stored. */
	private List<Broadcast> load() {
		AtomicReference<List<Broadcast>> fresh = new AtomicReference<>();
		off(new BroadcastCacheSpice.GetData(host, host.spiceManager, fresh::set));
		AppHost.await(() -> fresh.get() != null);
		return fresh.get();
	}

	private static List<String> userIds(List<BroadcastMember> members) {
		List<String> ids = new ArrayList<>();
		for (BroadcastMember m : members) {
			ids.add(m.user_id);
		}
		return ids;
	}

	private static List<String> names(List<?> contacts) {
		List<String> names = new ArrayList<>();
		for (Object c : contacts) {
			names.add(((ContactFromAddressBook) c).name);
		}
		return names;
	}

	/**
	 * Inserts a Contact with the given local id, name, a "+"-prefixed phone and the phone id. The
	 * phone id is repeated in a later column only for favourites and is an empty string otherwise.
	 */
	private void contact(long id, String name, String phoneId, boolean favorite) {
		db.getContactDao().insert(new Contact(id, name, "", "+" + phoneId, phoneId, null, null, favorite, false,
				String.valueOf(id), favorite ? phoneId : "", null, null, null, null, null, false));
	}

	@Test
	public void listIsServedFromTheDatabaseThenRefreshedFromTheServer() {
		// Nothing has been stored yet, so the immediate result is empty; no callback is given.
		assertTrue(off(new BroadcastCacheSpice.GetData(host, host.spiceManager, null)).isEmpty());
		List<Broadcast> fresh = load();
		assertEquals("Family", fresh.get(0).name);
		assertEquals(Arrays.asList("385912222222", "385913333333"), userIds(fresh.get(0).broadcast_members));
		// This read comes from the database, and the members must keep the server's order.
		List<?> stored = off(new BroadcastCacheSpice.GetData(host, host.spiceManager, null));
		assertEquals(userIds(fresh.get(0).broadcast_members), userIds(((Broadcast) stored.get(0)).broadcast_members));
		// a refused refresh (unknown user) keeps the stored list and says so
		Helper.setUserId("385990000000");
		AtomicReference<Object> told = new AtomicReference<>();
		assertEquals(1, off(new BroadcastCacheSpice.GetData(host, host.spiceManager, told::set)).size());
		AppHost.await(() -> ShadowDialog.getLatestDialog() != null);
		// The failure shows only as the awaited dialog and a callback that is never called, while
		// the single stored broadcast remains.
		assertNull(told.get());
		assertEquals(1, db.getBroadcastDao().count());
	}

	@Test
	public void membersNonMembersAddRemoveAndDelete() {
		// The first three contacts are favourites, two of them matching the broadcast's members;
		// the fourth is not a favourite.
		contact(1, "Ana", "385912222222", true);
		contact(2, "Marko", "385913333333", true);
		contact(3, "Petra", "385914444444", true);
		contact(4, "Maja", "385987654321", false);
		Broadcast family = load().get(0);
		// Member names come from the matching contacts, in member order.
		assertEquals(Arrays.asList("Ana", "Marko"), names(off(new BroadcastCacheSpice.GetMembers(host, null, family))));
		// stale carries only the broadcast id and an empty member list, so members must be read
		// from the database. The result is the one favourite outside the broadcast; the
		// non-favourite is not listed.
		Broadcast stale = new Broadcast();
		stale.id = family.id;
		stale.broadcast_members = new ArrayList<>();
		assertEquals(Arrays.asList("Petra"), names(off(new BroadcastCacheSpice.GetNonMembers(host, stale, true))));

		// new member rows continue from the highest stored id, one id each
		off(new BroadcastCacheSpice.AddMembers(host, family, Arrays.asList("385914444444", "385915555555")));
		List<BroadcastMembers> rows = db.getBroadcastMembersDao().loadAll();
		assertEquals(Long.valueOf(385914444444L), rows.get(2).getUser_id());
		// The two added rows take consecutive ids after the existing ones, so the fourth row's id
		// is the second row's id plus 2.
		assertEquals(rows.get(1).getId() + 2, (long) rows.get(3).getId());
		Broadcast refreshed = off(new BroadcastCacheSpice.GetBroadcastFromId(host, stale));
		assertEquals(Arrays.asList("385912222222", "385913333333", "385914444444", "385915555555"), userIds(refreshed.broadcast_members));
		assertTrue(off(new BroadcastCacheSpice.GetNonMembers(host, stale, true)).isEmpty());

		// a member without contact still takes its place in the members list
		List<?> members = off(new BroadcastCacheSpice.GetMembers(host, null, family));
		assertEquals(4, members.size());
		assertNull(members.get(3));

		// "999" is not a member, so removing it leaves the other members unchanged.
		off(new BroadcastCacheSpice.RemoveMembers(host, family, Arrays.asList("385913333333", "999")));
		assertEquals(Arrays.asList("385912222222", "385914444444", "385915555555"), userIds(BroadcastCaching.getMembers(host, family)));

		off(new BroadcastCacheSpice.DeleteBroadcast(host, family));
		assertEquals(0, db.getBroadcastDao().count());
		// Deleting the broadcast also removes its member rows.
		assertEquals(0, db.getBroadcastMembersDao().count());
	}

	@Test
	public void messagesAreStoredUnderChatZeroAsMine() {
		Broadcast family = load().get(0);
		// The message is sent to the server first, so the cached read below finds nothing while
		// the callback returns two messages.
		assertEquals(2000, AppHost.run(host.spiceManager, new BroadcastSpice.SendMessage(1, "1", "Sunday at 7?", null, null, null, null)).getCode());
		AtomicReference<GetBroadcastMessagesResponse> fresh = new AtomicReference<>();
		Broadcast cached = off(new BroadcastCacheSpice.GetMessageForBroadcast(host, family, host.spiceManager, fresh::set));
		assertTrue(cached.messages.isEmpty());
		AppHost.await(() -> fresh.get() != null);
		List<Message> messages = fresh.get().messages;
		assertEquals(2, messages.size());
		assertEquals("Dinner at our place on Sunday.", messages.get(0).text);
		com.callabex.world.chat.models.greendao.Message row = db.getMessageDao().load(201L);
		// The broadcast message is stored with chat id 0, with the family broadcast's id, and
		// flagged as the user's own.
		assertEquals(Long.valueOf(0), row.getChat_id());
		assertEquals(Long.valueOf(family.id), row.getBroadcast_id());
		assertTrue(row.getIsMe());
		// the stored list carries the id of the newest stored message
		assertEquals(Long.parseLong(messages.get(1).id), ((Broadcast) off(new BroadcastCacheSpice.GetData(host, host.spiceManager, null)).get(0)).lastMessageId);
	}
}
