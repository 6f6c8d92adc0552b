/*
 * Drives the post-registration screen through Robolectric against the local server. The first test
 * renames the user through the name dialog and checks that the name reaches both the preferences
 * and the server profile. It then takes a picture through the camera screen, expects the default
 * picture to be replaced and the server's image to match the stored one, and continues to the main
 * screen. The second test checks three cases: continuing without a name shows a warning, a rename
 * with the server stopped keeps the old name, and an existing backup file sends the user to the
 * import screen.
 */
package com.callabex.world.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.api.robospice.UserSpice;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.utils.Helper;
import com.callabex.world.settings.ImportDataActivity;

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
public class PostRegistrationActivityTest {

	/**
	 * Every test starts the server and signs in afresh; tearDown stops the server again.
	 */
	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * Launches the screen once only to use its spice manager to fetch the profile, and checks that
	 * the stored picture name equals the server's. It then builds a second instance with the
	 * fetched user as the "user" extra, which the tests work with. The controller is returned so a
	 * test can pause, stop and restart that instance.
	 */
	private ActivityController<PostRegistrationActivity> open() {
		PostRegistrationActivity a = AppHost.launch(PostRegistrationActivity.class, new Intent());
		User me = AppHost.run(a.spiceManager, new UserSpice.GetProfile(AppHost.ME, true)).user;
		assertEquals(me.image, Helper.getUserImage());
		return Robolectric.buildActivity(PostRegistrationActivity.class, new Intent().putExtra("user", me)).setup();
	}

	@Test
	public void renamesTakesPictureThenContinuesHome() {
		ActivityController<PostRegistrationActivity> c = open();
		PostRegistrationActivity a = c.get();
		TextView name = a.findViewById(R.id.profileName);
		assertEquals("Ivan", name.getText().toString());
		name.performClick();
		// Clicking the name opens an edit dialog; getLatestDialog returns the most recently shown
		// one.
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.dialogEditText)).setText("Ivo");
		d.findViewById(R.id.dialogYes).performClick();
		// The rename runs as a request, so the label changes only after its callback, and await
		// idles until it does.
		AppHost.await(() -> name.getText().toString().equals("Ivo"));
		assertEquals("Ivo", SpikaEnterpriseApp.getSharedPreferences().getCustomString("firstname"));
		assertEquals("Ivo", AppHost.run(a.spiceManager, new UserSpice.GetProfile(AppHost.ME, true)).user.firstname);

		a.findViewById(R.id.addPhoto).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogYes).performClick();
		// Confirming the photo dialog starts the camera screen; its intent, marked IntentType
		// "Camera", is taken here and launched by hand.
		Intent camIntent = shadowOf(a).getNextStartedActivity();
		assertEquals("Camera", camIntent.getStringExtra("IntentType"));
		// The first screen is paused and stopped as if covered by the camera screen, then
		// restarted and resumed once the camera screen finishes, before its picture is checked.
		c.pause().stop();
		CameraOneTimeActivity cam = AppHost.launch(CameraOneTimeActivity.class, camIntent);
		// The activity the camera screen started is answered with RESULT_OK and a bitmap decoded
		// from a file in the "data" extra.
		shadowOf(cam).receiveResult(shadowOf(cam).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", BitmapFactory.decodeFile("stubs/device/photo.png")));
		AppHost.await(cam::isFinishing);
		c.restart().resume();
		ImageView image = a.findViewById(R.id.profileImage);
		// Pixel (48, 48) of the default picture is the reference, and the wait ends once the shown
		// bitmap differs there. Native graphics mode, set above, gives decoded bitmaps real
		// pixels, which this comparison needs.
		int plain = BitmapFactory.decodeResource(a.getResources(), R.drawable.default_user_image).getPixel(48, 48);
		AppHost.await(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(48, 48) != plain);
		assertEquals(Helper.getUserImage(), AppHost.run(a.spiceManager, new UserSpice.GetProfile(AppHost.ME, true)).user.image);

		// With a name set, continuing starts MainActivity and finishes this screen.
		a.findViewById(R.id.nextReg).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void emptyNameBlocksFailedRenameKeepsNameBackupGoesToImport() throws Exception {
		// This instance has no "user" extra. Continuing must show the please_enter_your_name
		// message and neither start a screen nor finish.
		PostRegistrationActivity a = AppHost.launch(PostRegistrationActivity.class, new Intent());
		a.findViewById(R.id.nextReg).performClick();
		assertEquals(a.getString(R.string.please_enter_your_name),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());

		a = open().get();
		// Stopping the server makes the rename request fail. The wait ends when a different dialog
		// with a message view appears, and the label must still show the old name.
		AppHost.stop();
		TextView name = a.findViewById(R.id.profileName);
		name.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.dialogEditText)).setText("Ivo");
		d.findViewById(R.id.dialogYes).performClick();
		AppHost.await(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage) != null);
		assertEquals("Ivan", name.getText().toString());

		// A TEMP.sql file under OneTime/Backup on external storage makes continuing open
		// ImportDataActivity instead of the main screen.
		File backup = new File(Environment.getExternalStorageDirectory() + "/OneTime/Backup", "TEMP.sql");
		backup.getParentFile().mkdirs();
		backup.createNewFile();
		a.findViewById(R.id.nextReg).performClick();
		assertEquals(ImportDataActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
