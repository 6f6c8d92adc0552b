/*
 * Runs broadcast requests through the account screen's spice manager against the local server,
 * checking reply codes and the results the server keeps. In these checks 2000 means accepted and
 * 4000 means refused. One test sends a message and decrypts the stored text. The other creates a
 * broadcast, renames it, adds and removes members, and deletes it.
 */
package com.callabex.world.chat.api.robospice;

import static org.junit.Assert.*;

import android.util.Base64;

import com.callabex.world.AppHost;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.Broadcast;
import com.callabex.world.chat.models.BroadcastMember;
import com.callabex.world.chat.models.Message;
import com.callabex.world.settings.AccountActivity;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.*;

/** Job 12: the broadcast calls against the server: send (text encrypted), create, update, members, delete. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastSpiceTest {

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

	/**
	 * Fetches the whole list on every call and returns the first broadcast with exactly this name,
	 * or null.
	 */
	private Broadcast find(String name) {
		for (Broadcast b : AppHost.run(host.spiceManager, new BroadcastSpice.GetBroadcasts()).broadcast_list) {
			if (b.name.equals(name)) {
				return b;
			}
		}
		return null;
	}

	@Test
	public void sentTextReachesTheServerEncrypted() throws Exception {
		assertEquals(2000, AppHost.run(host.spiceManager, new BroadcastSpice.SendMessage(1, "1", "Sunday at 7?", null, null, "45.81", "15.98")).getCode());
		List<Message> messages = AppHost.run(host.spiceManager, new BroadcastSpice.GetMessageForBroadcast("1")).messages;
		// The message just sent is taken as the last one in that broadcast's list.
		String sent = messages.get(messages.size() - 1).text;
		assertNotEquals("Sunday at 7?", sent);
		// The stored text is Base64 of a JNCryptor AES-256 payload under the password given here,
		// and decrypting it must give back the exact UTF-8 text sent.
		byte[] plain = new AES256JNCryptor().decryptData(Base64.decode(sent, Base64.DEFAULT), "chat-message-key-v1".toCharArray());
		assertEquals("Sunday at 7?", new String(plain, StandardCharsets.UTF_8));
	}

	@Test
	public void createUpdateHandleMembersAndDelete() {
		Broadcast created = AppHost.run(host.spiceManager, new BroadcastSpice.CreateBroadcast("Work", "", "", "385912222222,385914444444")).broadcast;
		String id = String.valueOf(created.id);
		assertEquals(2000, AppHost.run(host.spiceManager, new BroadcastSpice.UpdateBroadcast(id, "Work team", null, null)).getCode());
		// Renaming to an empty name is refused with 4000.
		assertEquals(4000, AppHost.run(host.spiceManager, new BroadcastSpice.UpdateBroadcast(id, "", null, null)).getCode());
		// HandleUser with 1 adds a member and with 2 removes one, as the list below shows: the
		// added number comes last and the removed one is gone.
		assertEquals(2000, AppHost.run(host.spiceManager, new BroadcastSpice.HandleUser("385913333333", id, 1)).getCode());
		assertEquals(2000, AppHost.run(host.spiceManager, new BroadcastSpice.HandleUser("385912222222", id, 2)).getCode());
		List<String> members = new ArrayList<>();
		for (BroadcastMember m : find("Work team").broadcast_members) {
			members.add(m.user_id);
		}
		assertEquals(Arrays.asList("385914444444", "385913333333"), members);
		assertEquals(2000, AppHost.run(host.spiceManager, new BroadcastSpice.DeleteBroadcast(id)).getCode());
		// After deletion the renamed broadcast is gone, while the Family broadcast still comes
		// back from the server.
		assertTrue(find("Work team") == null && find("Family") != null);
	}
}
