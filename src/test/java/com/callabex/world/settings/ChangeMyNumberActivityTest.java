/*
 * Tests the change-my-number flow. The user types a new number and confirms it in a dialog; the
 * app sends a confirmation SMS and keeps asking the server until the server has taken that SMS.
 * The screen then finishes and Helper's user id becomes the new number. setUp sets the network
 * country to hr, so the screen opens with code 385. change() drives one entry up to the SMS that
 * was sent, and smsReachesTheServer() plays the server's SMS gateway. The tests cover success, a
 * failed request followed by another, country choice, a number already taken, and the time-out.
 */
package com.callabex.world.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.api.robospice.UserSpice;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.utils.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChangeMyNumberActivityTest {

	private ChangeMyNumberActivity a;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("hr");
		a = AppHost.launch(ChangeMyNumberActivity.class, new Intent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	private String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString();
	}

	/** Types the number, confirms it, and hands back the SMS the app then sent. */
	private ShadowSmsManager.TextSmsParams change(String typed, String expected) {
		assertEquals("385", ((EditText) a.findViewById(R.id.enterCountryCode)).getText().toString());
		((EditText) a.findViewById(R.id.enterMyNumber)).setText(typed);
		a.findViewById(R.id.doneChangeNumber).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// The dialog must show the full international number: for "0917777777" the leading 0 is
		// dropped and 385 put in front, giving 385917777777.
		assertTrue(dialogText().contains(expected));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Cleared first, so that any value seen afterwards can only be the SMS sent for this
		// confirmation.
		sms.clearLastSentTextMessageParams();
		ask.findViewById(R.id.dialogYes).performClick();
		// Waits for either outcome: an SMS was sent, or a new message dialog replaced the
		// confirmation, as happens for a number already taken.
		AppHost.await(() -> sms.getLastSentTextMessageParams() != null || ShadowDialog.getLatestDialog() != ask
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage) != null);
		ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
		if (p != null) {
			// Fires the SMS's sent-report broadcast with RESULT_OK, as the radio would. The wait
			// then holds until the screen's attempt field reaches 3.
			a.sendOrderedBroadcast(new Intent(shadowOf(p.getSentIntent()).getSavedIntent()), null, null, null, Activity.RESULT_OK, null, null);
			AppHost.await(() -> (int) ReflectionHelpers.getField(a, "attempt") >= 3);
		}
		return p;
	}

	@Test
	public void changesNumberOnceTheSmsReachesTheServer() throws Exception {
		ShadowSmsManager.TextSmsParams p = change("0917777777", "385917777777");
		assertEquals("385990000100", p.getDestinationAddress());
		assertEquals("MOVE Android: confirm my new number", p.getText());
		// Until the server has the SMS, the screen stays open and the stored user id is still the
		// old number.
		assertFalse(a.isFinishing());
		assertEquals(AppHost.ME, Helper.getUserId());
		smsReachesTheServer();
		assertEquals("Ivan", AppHost.run(a.spiceManager, new UserSpice.GetProfile("385917777777", true)).user.firstname);
	}

	/** The server's SMS gateway gets the confirmation; the polling screen then takes the new number. */
	private void smsReachesTheServer() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server.getBaseUrl()
				+ "/app/Server/wwwroot/api.php/v1/sms/receive").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) {
			o.write(("from=" + AppHost.ME + "&text=MOVE").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		// The screen finishes only after one of its requests sees the move, so this wait also
		// covers the delay between requests.
		AppHost.await(a::isFinishing);
		assertEquals("385917777777", Helper.getUserId());
	}

	@Test
	public void aPollThatFailsIsFollowedByTheNextOne() throws Exception {
		change("0917777777", "385917777777");
		String server = AppHost.server.getBaseUrl();
		// Points the app at a port where nothing is expected to listen, so the requests made from
		// now on fail. The three short idles let one of them start.
		SpikaEnterpriseApp.getSharedPreferences().setCustomString("server_url", "http://127.0.0.1:1");
		for (int i = 0; i < 3; i++) {
			Thread.sleep(200);
			AppHost.idle();
		}
		int polls = ReflectionHelpers.getField(a, "attempt");
		// the poll in flight fails once RoboSpice's retries are spent (3 of them, 2.5 s apart);
		// the next poll follows it
		Thread.sleep(5000);
		AppHost.await(() -> (int) ReflectionHelpers.getField(a, "attempt") > polls);
		// Putting the real server back lets the final step show that requests went on after the
		// failure.
		SpikaEnterpriseApp.getSharedPreferences().setCustomString("server_url", server);
		smsReachesTheServer();
	}

	@Test
	public void countryListTakenNumberAndTimeOut() throws Exception {
		Spinner countries = a.findViewById(R.id.countrySpinner);
		for (String pick : new String[] {"DE - ", "HR - "}) {
			for (int i = 0; i < countries.getCount(); i++) {
				if (countries.getItemAtPosition(i).toString().startsWith(pick)) {
					countries.setSelection(i);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Choosing DE sets the code to 49, and choosing HR sets it back to 385. HR comes last
			// because change() below asserts 385.
			assertEquals(pick.equals("DE - ") ? "49" : "385", ((EditText) a.findViewById(R.id.enterCountryCode)).getText().toString());
		}
		// "912222222" has no leading 0 and still becomes 385912222222, which the server already
		// has. The error dialog replaces the confirmation, and no SMS is sent.
		change("912222222", "385912222222");
		assertEquals("number already registered", dialogText());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		change("0917777777", "385917777777");
		// Advancing the looper 121 s makes the screen give up the pending change and show the
		// expired message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals(a.getString(R.string.time_for_change_number_has_expired_please_try_again_), dialogText());
		// Once the timeout flag clears, the attempt count must not move across another 300 ms and
		// idle. This shows the requests stopped, while the screen stays open on the old user id.
		AppHost.await(() -> !(boolean) ReflectionHelpers.getField(a, "timeout"));
		int polls = ReflectionHelpers.getField(a, "attempt");
		Thread.sleep(300);
		AppHost.idle();
		assertEquals(polls, (int) ReflectionHelpers.getField(a, "attempt"));
		assertFalse(a.isFinishing());
		assertEquals(AppHost.ME, Helper.getUserId());
	}
}
