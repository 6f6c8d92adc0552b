/*
 * Tests the broadcast profile screen reached from the main activity: renaming through a dialog and
 * changing the picture through the camera activity. setUp clicks the broadcasts tab, waits for the
 * single row and opens it. ProfileBroadcastActivity is built with a controller so the test can
 * pause and restart it around the camera screen. onServer reads the broadcast back from the server
 * to confirm that changes reached it.
 */
package com.callabex.world.chat.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.CameraOneTimeActivity;
import com.callabex.world.chat.MainActivity;
import com.callabex.world.chat.ProfileBroadcastActivity;
import com.callabex.world.chat.api.robospice.BroadcastSpice;
import com.callabex.world.chat.models.Broadcast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileBroadcastFragmentTest {

	private MainActivity main;
	private ActivityController<ProfileBroadcastActivity> profile;
	private TextView name;

	/** Home, broadcasts, the "Family" row: the broadcast's profile, as the program opens it. */
	@Before
	public void setUp() throws Exception {
		AppHost.start();
		main = AppHost.launch(MainActivity.class, new Intent());
		main.findViewById(R.id.tabBroadcasts).performClick();
		ListView list = main.findViewById(R.id.broadcastsList);
		AppHost.await(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		profile = Robolectric.buildActivity(ProfileBroadcastActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		name = profile.get().findViewById(R.id.profileName);
		assertEquals("Family", name.getText().toString());
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * Taps the name, types into the latest dialog and confirms. The dialog is returned so a caller
	 * can tell a later dialog apart from it.
	 */
	private Dialog rename(String to) {
		name.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.dialogEditText)).setText(to);
		d.findViewById(R.id.dialogYes).performClick();
		return d;
	}

	private Broadcast onServer() {
		return AppHost.run(main.spiceManager, new BroadcastSpice.GetBroadcasts()).broadcast_list.get(0);
	}

	@Test
	public void renamesAndTakesNewPicture() {
		rename("Family & friends");
		AppHost.await(() -> name.getText().toString().equals("Family & friends"));
		// The new name must appear on the server, in the profile name and in the title.
		assertEquals("Family & friends", onServer().name);
		assertEquals("Family & friends", ((TextView) profile.get().findViewById(R.id.broadcastTitle)).getText().toString());

		profile.get().findViewById(R.id.addPhoto).performClick();
		// Choosing dialogNo in the picture dialog leads to a CameraOneTimeActivity intent carrying
		// BroadcastId "1".
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogNo).performClick();
		Intent camIntent = shadowOf(profile.get()).getNextStartedActivity();
		assertEquals("1", camIntent.getStringExtra("BroadcastId"));
		// The profile is paused and stopped while the camera activity is in front, then restarted
		// and resumed after it finishes.
		profile.pause().stop();
		CameraOneTimeActivity cam = AppHost.launch(CameraOneTimeActivity.class, camIntent);
		Intent pick = shadowOf(cam).getNextStartedActivity();
		// The camera activity receives a file Uri as the result of its pick intent, and the test
		// waits until it is finishing.
		shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/device/photo.png"))));
		AppHost.await(cam::isFinishing);
		profile.restart().resume();
		String thumb = onServer().image_thumb;
		// The server's thumbnail is no longer the default, and the profile's intent extra carries
		// the same value.
		assertTrue(thumb, !thumb.equals("default_group_image"));
		assertEquals(thumb, ((Broadcast) profile.get().getIntent().getParcelableExtra("broadcast")).image_thumb);
	}

	@Test
	public void failedRenameKeepsTheName() {
		AppHost.stop();
		Dialog d = rename("Other");
		// The host is stopped before the rename, so the test waits for a dialog other than the
		// rename dialog that has a message view. The shown name stays unchanged.
		AppHost.await(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage) != null);
		assertEquals("Family", name.getText().toString());
	}
}
