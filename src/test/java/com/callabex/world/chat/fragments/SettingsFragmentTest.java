/*
 * Robolectric tests for the settings tab of MainActivity, run against a chat database that setUp
 * seeds. setUp launches MainActivity, runs the GetData cache spice and waits until four messages
 * and one chat are stored, then opens the settings tab; every test's counts start from that seed.
 * The deleteAll and tellAFriend helpers walk a confirmation dialog and a contact-chooser round
 * trip. Each test then checks the visible result together with the database or the activity
 * started next. tearDown stops AppHost, and one test stops it early so the server call fails.
 */
package com.callabex.world.chat.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.MainActivity;
import com.callabex.world.chat.api.robospice.BackgroundDataChatSpice;
import com.callabex.world.chat.caching.robospice.BackgroundChatDataCacheSpice;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.greendao.DaoSession;
import com.callabex.world.contacts.ContactFromAddressBook;
import com.callabex.world.contacts.MultiChooseContactActivity;
import com.callabex.world.settings.AccountActivity;
import com.callabex.world.settings.CallSettingsActivity;
import com.callabex.world.settings.ChatSettingsActivity;
import com.callabex.world.settings.ImportDataActivity;
import com.callabex.world.settings.MultipleDeviceCodeActivity;
import com.callabex.world.settings.NotificationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

	/**
	 * Rebuilt by setUp before each test, so no activity state carries over between tests.
	 */
	private MainActivity main;
	/**
	 * The app's shared DaoSession, read directly to see what the screen's actions did to stored
	 * messages and chats.
	 */
	private DaoSession db;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		main = AppHost.launch(MainActivity.class, new Intent());
		db = SpikaEnterpriseApp.getDaoSession();
		// The await below waits on table counts rather than on this call, so no test reads the
		// tables before the cached data is written.
		AppHost.run(main.offlineSpiceManager, new BackgroundChatDataCacheSpice.GetData(db, main.spiceManager, "1", "0", null));
		AppHost.await(() -> db.getMessageDao().count() == 4 && db.getChatDao().count() == 1);
		main.findViewById(R.id.tabSettings).performClick();
		// Runs pending main-looper work so the settings fragment's views exist before any test
		// looks them up.
		AppHost.idle();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * Clicks delete, confirms with the yes button of the latest dialog, then waits for the result
	 * dialog and returns its message text.
	 */
	private String deleteAll() {
		main.findViewById(R.id.deleteAllChats).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.dialogYes).performClick();
		// A new dialog alone is not enough, because it must also hold the message view; comparing
		// against the question dialog by identity keeps the wait from ending on the question
		// itself.
		AppHost.await(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString();
	}

	@Test
	public void deletesAllChatsOnServerThenLocally() {
		assertTrue(((TextView) main.findViewById(R.id.networkStatus)).getText().toString().startsWith("Network status (connected over "));
		assertEquals(main.getString(R.string.chats_are_deleted_), deleteAll());
		assertEquals(0, db.getMessageDao().count());
		assertEquals(0, db.getChatDao().count());
		// Asks the server through spiceManager rather than the local tables, so an empty list
		// shows the delete happened remotely too.
		assertTrue(AppHost.run(main.spiceManager, new BackgroundDataChatSpice.GetMessages("1", "0")).messages.isEmpty());
		// rows and screens are parallel arrays paired by index, so a new settings row needs its
		// activity class at the same position.
		int[] rows = {R.id.account, R.id.multipleDeviceCode, R.id.chatSettings, R.id.callSettings, R.id.notifications};
		Class<?>[] screens = {AccountActivity.class, MultipleDeviceCodeActivity.class, ChatSettingsActivity.class,
				CallSettingsActivity.class, NotificationActivity.class};
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			// getNextStartedActivity consumes the recorded start, so each click is checked against
			// only the activity it started.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void failedDeleteKeepsLocalChatsAndStatusFollowsConnection() {
		// Stopping AppHost before the delete makes the request fail; the expected error text and
		// the unchanged count of 4 show local data is kept when the server side fails.
		AppHost.stop();
		assertEquals(main.getString(R.string.e_something_went_wrong), deleteAll());
		assertEquals(4, db.getMessageDao().count());
		SpikaEnterpriseApp.getSharedPreferences().setCustomInt("PREFS_CONNECTION_TYPES", 0);
		// sendBroadcastSync delivers on the calling thread, so the status line is already updated
		// when the next line reads it.
		LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("internetConnectionChangeAction"));
		assertEquals("Network status (disconnected)", ((TextView) main.findViewById(R.id.networkStatus)).getText().toString());
	}

	/**
	 * Opens the tell-a-friend dialog and clicks one channel. It checks that
	 * MultiChooseContactActivity was started for a result and feeds the chosen contacts back as
	 * RESULT_OK. It returns whatever the screen starts next.
	 */
	private Intent tellAFriend(int button, int requestCode, ContactFromAddressBook... chosen) {
		main.findViewById(R.id.tellAFriend).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// The chooser start is only recorded after 400 ms of main-looper time have been run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		IntentForResult f = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MultiChooseContactActivity.class.getName(), f.intent.getComponent().getClassName());
		assertEquals(requestCode, f.requestCode);
		// The email flag must match the request code: the SMS path uses 3 and expects false, the
		// email path uses 4 and expects true.
		assertEquals(requestCode == 4, f.intent.getBooleanExtra("HASMEAIL", false));
		shadowOf(main).receiveResult(f.intent, Activity.RESULT_OK,
				new Intent().putParcelableArrayListExtra("contacts", new ArrayList<>(Arrays.asList(chosen))));
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void tellsFriendsBySmsAndEmailAndBacksUpAndRestoresChats() {
		// The two contacts share one phone number and one email, so the assertions show each
		// address sent only once: two distinct numbers for SMS and two emails for mail.
		ContactFromAddressBook a = new ContactFromAddressBook(), b = new ContactFromAddressBook();
		a.phones = Arrays.asList("+385987654321", "+442079460000");
		a.emails = Arrays.asList("maja@example.com");
		b.phones = Arrays.asList("+385987654321");
		b.emails = Arrays.asList("b@example.com", "maja@example.com");
		String text = "Let's chat in the app! Add me with my code IVAN-0001. Get the app here: TODO SET REAL LINK";
		Intent sms = tellAFriend(R.id.tellAFriendSms, 3, a, b);
		assertEquals("+385987654321;+442079460000", sms.getStringExtra("address"));
		assertEquals(text, sms.getStringExtra("sms_body"));
		// The started activity carries the email intent inside EXTRA_INTENT, so the recipients and
		// text are read from that inner intent.
		Intent mail = tellAFriend(R.id.tellAFriendEmail, 4, a, b).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"b@example.com", "maja@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
		// The Twitter path opens no contact chooser, so it is driven by hand instead of through
		// tellAFriend.
		main.findViewById(R.id.tellAFriend).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tellAFriendTwitter).performClick();
		Intent tweet = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(text, tweet.getStringExtra(Intent.EXTRA_TEXT));

		main.findViewById(R.id.backupAllChats).performClick();
		assertEquals(main.getString(R.string.export_successfully_done_),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
		// The backup is checked by comparing the length of the TEMP.sql export with the live
		// database file.
		assertEquals(new File(db.getDatabase().getPath()).length(),
				new File(Environment.getExternalStorageDirectory() + "/OneTime/Backup", "TEMP.sql").length());
		// Emptying the message table first means a count back at 4 can only come from restoring
		// that backup; the restore then returns to MainActivity.
		db.getMessageDao().deleteAll();
		ImportDataActivity restore = AppHost.launch(ImportDataActivity.class, new Intent());
		restore.findViewById(R.id.importData).performClick();
		assertEquals(4, db.getMessageDao().count());
		assertEquals(MainActivity.class.getName(), shadowOf(restore).getNextStartedActivity().getComponent().getClassName());
	}
}
