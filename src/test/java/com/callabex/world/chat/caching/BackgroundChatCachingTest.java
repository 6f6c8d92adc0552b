/*
 * Tests the cached chat-message flow. BackgroundChatDataCacheSpice.GetData runs on the offline
 * spice manager, fetches a chat's messages from the server and stores the messages, the chat and
 * its user in the DaoSession. Later receipt requests rewrite the stored statuses and report to
 * their callbacks. setUp starts the host, launches an AccountActivity and takes its DaoSession,
 * and tearDown stops the host. The fetch and stored helpers turn callback results and stored rows
 * into values the assertions compare directly.
 */
package com.callabex.world.chat.caching;

import static org.junit.Assert.*;

import com.callabex.world.AppHost;
import com.callabex.world.chat.api.robospice.BackgroundDataChatSpice;
import com.callabex.world.chat.caching.robospice.BackgroundChatDataCacheSpice;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.GetBackroundDataResponse;
import com.callabex.world.chat.models.Message;
import com.callabex.world.chat.models.greendao.Chat;
import com.callabex.world.chat.models.greendao.DaoSession;
import com.callabex.world.chat.models.greendao.MessageDao;
import com.callabex.world.settings.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

/** Job 14: a chat's messages fetched and stored; received, delivered, removed and broadcast receipts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundChatCachingTest {

	/**
	 * host supplies both spice managers and the DaoSession; db is taken from it once in setUp.
	 */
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

	/**
	 * Runs GetData for chatId from last id "0" and returns what its callback received. Only chat
	 * "1" is awaited. For any other id the method checks that the server answers 4000 to the same
	 * call, lets the host go idle, and returns whatever was set, which for "9" is null.
	 */
	private GetBackroundDataResponse fetch(String chatId) {
		AtomicReference<GetBackroundDataResponse> got = new AtomicReference<>();
		AppHost.run(host.offlineSpiceManager, new BackgroundChatDataCacheSpice.GetData(db, host.spiceManager, chatId, "0", got::set));
		if (chatId.equals("1")) {
			AppHost.await(() -> got.get() != null);
		} else {
			// the server's answer to the same call, after the app's one: an error, so nothing is stored
			assertEquals(4000, AppHost.run(host.spiceManager, new BackgroundDataChatSpice.GetMessages(chatId, "0")).getCode());
			AppHost.idle();
		}
		return got.get();
	}

	/** "id:status" of each stored message (and "mine" for the user's own). */
	private List<String> stored() {
		List<String> out = new ArrayList<>();
		// Ascending id order lets the result be compared with fixed lists such as "101:5".
		for (com.callabex.world.chat.models.greendao.Message m : db.getMessageDao().queryBuilder().orderAsc(MessageDao.Properties.Id).list()) {
			out.add(m.getId() + ":" + m.getMessage_status() + (m.getIsMe() ? " mine" : ""));
		}
		return out;
	}

	@Test
	public void chatMessagesAreFetchedAndStoredWithTheChatAndItsUser() {
		assertNull(fetch("9"));
		// Adding the two counts checks that no message row and no chat row is left behind.
		assertEquals(0, db.getMessageDao().count() + db.getChatDao().count());
		assertEquals(4, fetch("1").messages.size());
		// All four messages are stored with status 5, and only 102 is flagged as the user's own.
		assertEquals(Arrays.asList("101:5", "102:5 mine", "103:5", "104:5"), stored());
		Chat chat = db.getChatDao().load(1L);
		assertEquals("Ana Kovačić", chat.getChat_name());
		assertEquals(Long.valueOf(385912222222L), chat.getUserIdProperty());
		assertEquals("At work", db.getUserDao().load(385912222222L).getStatus());
	}

	@Test
	public void receivedDeliveredRemovedAndBroadcastReceipts() {
		fetch("1");
		AtomicReference<List<Message>> received = new AtomicReference<>();
		// "101,104" and "102" are passed as separate id lists. Afterwards 101 and 104 go from 5 to
		// 6, 102 goes to 1, 103 stays at 5, and the callback still gets all four messages.
		AppHost.run(host.offlineSpiceManager, new BackgroundChatDataCacheSpice.ReceiveMessage(db, host.spiceManager, "1", "101,104", "102", false, received::set, host));
		AppHost.await(() -> received.get() != null);
		assertEquals(4, received.get().size());
		assertEquals(Arrays.asList("101:6", "102:1 mine", "103:5", "104:6"), stored());
		// Read back from the server, 104 has status 2, which differs from the 6 stored locally.
		assertEquals(2, AppHost.run(host.spiceManager, new BackgroundDataChatSpice.GetMessages("1", "104")).messages.get(0).message_status);

		AtomicReference<List<Message>> delivered = new AtomicReference<>();
		AtomicReference<List<Message>> removed = new AtomicReference<>();
		// "999" is not stored. The delivered callback's first id is 102, and the removed list
		// holds 102 followed by null. The stored 102 moves to status 3, and the server then
		// returns three messages from id 0.
		AppHost.run(host.offlineSpiceManager, new BackgroundChatDataCacheSpice.UpdateDeliveredMessages(db, host.spiceManager, "1", "102,999",
				(all, ids) -> delivered.set(ids), host, true, removed::set));
		AppHost.await(() -> delivered.get() != null && removed.get() != null);
		assertEquals("102", delivered.get().get(0).id);
		assertEquals(Arrays.asList("102", null), Arrays.asList(removed.get().get(0).id, removed.get().get(1)));
		assertEquals(Arrays.asList("101:6", "102:3 mine", "103:5", "104:6"), stored());
		assertEquals(3, AppHost.run(host.spiceManager, new BackgroundDataChatSpice.GetMessages("1", "0")).messages.size());

		// Message 201 is inserted straight into the database rather than fetched, so
		// ReceiveBroadcastMessage finds it already stored and reports it with status 6.
		db.getMessageDao().insert(new com.callabex.world.chat.models.greendao.Message(201L, 0L, 1L, 0L, "x", 1, 0L, 0L, null, null, 1, true));
		AtomicReference<List<Message>> broadcast = new AtomicReference<>();
		AppHost.run(host.offlineSpiceManager, new BackgroundChatDataCacheSpice.ReceiveBroadcastMessage(db, host.spiceManager, "1", "201", broadcast::set, host));
		AppHost.await(() -> broadcast.get() != null);
		assertEquals("201", broadcast.get().get(0).id);
		assertEquals(6, broadcast.get().get(0).message_status);
	}
}
