/*
 * Tests that feed GCM intents to GcmBroadcastReceiver, check that it started GcmIntentService, and
 * then run the service's onHandleIntent by hand on that intent. With Front in front, results are
 * read from the thirteen arguments recorded by its pushCall. With no screen in front, results are
 * read from the posted notifications. Stored messages and the registration id are checked through
 * SpikaEnterpriseApp's DaoSession and shared preferences. Each test starts from a fresh AppHost.
 */
package com.callabex.world.chat.services.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.ChatActivity;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.greendao.MessageDao;
import com.callabex.world.chat.utils.GoogleUtils;
import com.callabex.world.chat.utils.Preferences;
import com.callabex.world.settings.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/** Job 11: a GCM intent through GcmBroadcastReceiver and GcmIntentService to PushHandle. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	/** A screen in front that records what its pushCall gets. */
	public static class Front extends AccountActivity {
		/**
		 * Stays null until pushCall runs; tests reset it to null before a push so each await sees
		 * a new call.
		 */
		List<String> got;

		@Override
		public void pushCall(String a, String b, String c, String d, String e, String f, String g, String h, String i,
				String j, String k, String l, String m) {
			// Kept in parameter order, so a position in the list is the parameter position that
			// everyPushFieldReachesPushHandleInItsPlace checks.
			got = Arrays.asList(a, b, c, d, e, f, g, h, i, j, k, l, m);
		}
	}

	/**
	 * The application returned by AppHost.start, used as the receiver's context and for shadow
	 * lookups of services and notifications.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** A GCM broadcast, then the service intent it started handed to the service. */
	private void push(String action, String... extras) {
		// Extras come as key/value pairs, so an odd count would fail on extras[i + 1].
		Intent gcm = new Intent(action).putExtras(new Bundle());
		for (int i = 0; i < extras.length; i += 2) {
			gcm.putExtra(extras[i], extras[i + 1]);
		}
		// Clears earlier starts so getNextStartedService returns the service this broadcast
		// started, not one left by a previous push.
		shadowOf(app).clearStartedServices();
		new GcmBroadcastReceiver().onReceive(app, gcm);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Calls onHandleIntent directly, so the work runs on the test thread instead of a worker;
		// idle then runs what it posted to the main looper.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		AppHost.idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void newMessagePushStoresTheChatThenTellsTheScreen() {
		Front front = AppHost.launch(Front.class, null);
		// Type 1 is a new message: the screen's first argument joins the sender's first name and
		// the message with ": ".
		push("com.google.android.c2dm.intent.RECEIVE", "chat_id", "1", "message_id", "103", "type", "1",
				"firstname", "Ana", "message", "Great, see you there.");
		AppHost.await(() -> front.got != null);
		assertEquals("Ana: Great, see you there.", front.got.get(0));
		MessageDao dao = SpikaEnterpriseApp.getDaoSession().getMessageDao();
		assertEquals(2, dao.count());
		assertEquals("I might be 10 minutes late.", dao.load(104L).getText());
		// Status 5 here and 2 after the type 2 push shows that push rewrote the stored status of
		// the message ids it listed.
		assertEquals(5, (int) dao.load(104L).getMessage_status());
		// a delivered/seen push marks the stored messages, then tells the screen
		front.got = null;
		push("com.google.android.c2dm.intent.RECEIVE", "chat_id", "1", "type", "2", "message_ids", "104");
		AppHost.await(() -> front.got != null);
		assertEquals(2, (int) dao.load(104L).getMessage_status());
	}

	@Test
	public void everyPushFieldReachesPushHandleInItsPlace() {
		Front front = AppHost.launch(Front.class, null);
		// Every key is set so each argument can be matched to its field; the token is the one
		// field not passed on, and the log check shows its value is never logged.
		push("com.google.android.c2dm.intent.RECEIVE", "chat_id", "1", "message_id", "104", "firstname", "Ana",
				"type", "2", "token", "secret-token", "message_ids", "101,102", "user_id", "385912222222", "message_t", "1",
				"message", "Hi", "chat_type", "1", "chat_name", "Ana K", "session_id", "", "ip_address", "10.0.0.2");
		AppHost.await(() -> front.got != null);
		assertEquals(Arrays.asList("Ana: Hi", "1", "104", "2", "101,102", "385912222222", "Hi", "1", "Ana", "1",
				"Ana K", "", "10.0.0.2"), front.got);
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("secret-token")));
		// a key missing from the push arrives as "", and a push without extras is dropped
		push("com.google.android.c2dm.intent.RECEIVE", "type", "2");
		// Even the first, composed argument is "" rather than ": " when both first name and
		// message are missing.
		assertEquals(Arrays.asList("", "", "", "2", "", "", "", "", "", "", "", "", ""), front.got);
		front.got = null;
		push("com.google.android.c2dm.intent.RECEIVE");
		assertNull(front.got);
	}

	@Test
	public void withoutScreenPushesBecomeNotificationsMessagesAreStoredAndDoNotDisturbDropsCalls() {
		Robolectric.buildActivity(AccountActivity.class).setup().pause(); // the app goes to the background
		// With this flag set, a type 3 call push gives no notification at all.
		SpikaEnterpriseApp.getSharedPreferences().setCustomBoolean("PREFS_DISABLE_WEBRTC", true);
		push("com.google.android.c2dm.intent.RECEIVE", "type", "3", "firstname", "Ana", "session_id", "s1");
		assertTrue(notifications().isEmpty());
		// a message push is not a call: do-not-disturb leaves it alone
		push("com.google.android.c2dm.intent.RECEIVE", "type", "1", "chat_id", "1", "message_id", "104",
				"chat_name", "Ana K", "firstname", "Ana", "message", "Hi");
		// With no screen in front, a message push becomes a notification titled with chat_name,
		// with "first name: message" as its text.
		assertEquals(1, notifications().size());
		assertEquals("Ana K", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Ana: Hi", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		SpikaEnterpriseApp.getSharedPreferences().setCustomBoolean("PREFS_DISABLE_WEBRTC", false);
		push("com.google.android.c2dm.intent.RECEIVE", "type", "3", "firstname", "Ana", "session_id", "s1");
		assertEquals(2, notifications().size());
		// Title and text joined with a space give "Incoming call" followed by the caller's first
		// name.
		assertEquals("Incoming call Ana", notifications().get(1).extras.getString(Notification.EXTRA_TITLE) + " "
				+ notifications().get(1).extras.getString(Notification.EXTRA_TEXT));
		// the message was stored all the same: Ana's chat shows it, in the chosen font size
		AppHost.await(() -> SpikaEnterpriseApp.getDaoSession().getMessageDao().load(104L) != null);
		// Set before ChatActivity is created, so its rows are built with this size; the expected
		// value is 20 sp converted with the display metrics, compared within 0.01.
		SpikaEnterpriseApp.getSharedPreferences().setCustomInt(Preferences.FONT_SIZE, 20);
		ChatActivity chat = AppHost.launch(ChatActivity.class, new Intent().putExtra("user_id", "385912222222").putExtra("firstname", "Ana"));
		ListView rows = chat.findViewById(R.id.chatMessages);
		TextView row = (TextView) rows.getAdapter().getView(0, null, rows);
		assertEquals("Ana: I might be 10 minutes late.", row.getText().toString());
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, chat.getResources().getDisplayMetrics()), row.getTextSize(), 0.01);
	}

	@Test
	public void registrationIdIsStoredAndKeptOnUnregisterOrError() {
		// Only registration_id stores a value; the later unregistered and error pushes leave
		// "reg-1" in place.
		push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-1");
		push("com.google.android.c2dm.intent.REGISTRATION", "unregistered", "reg-1");
		push("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		assertEquals("reg-1", SpikaEnterpriseApp.getSharedPreferences().getCustomString(GoogleUtils.REGISTRATION_ID));
	}
}
