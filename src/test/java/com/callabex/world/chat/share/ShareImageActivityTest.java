/*
 * Checks that ShareImageActivity forwards an ACTION_SEND image to CameraOneTimeActivity. The
 * forwarded intent must carry IntentType "ShareIntent", the same stream Uri and
 * FLAG_ACTIVITY_NEW_TASK, and the share screen finishes at once. The camera screen is then
 * launched with that intent, and its title and image view are checked.
 */
package com.callabex.world.chat.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.CameraOneTimeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Native graphics lets the PNG be decoded, which the final drawable assertion depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImageActivityTest {

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void sharedImageIsShownByThePictureScreen() {
		// The path is relative to the working directory and made absolute so the file Uri
		// resolves.
		Uri photo = Uri.fromFile(new File("stubs/device/photo.png").getAbsoluteFile());
		ShareImageActivity share = AppHost.launch(ShareImageActivity.class,
				new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo));
		assertTrue(share.isFinishing());
		Intent next = shadowOf(share).getNextStartedActivity();
		assertEquals(CameraOneTimeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("ShareIntent", next.getStringExtra("IntentType"));
		assertEquals(photo, next.getParcelableExtra(Intent.EXTRA_STREAM));
		// Tested with a mask because other flags may be set alongside NEW_TASK.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		CameraOneTimeActivity cam = AppHost.launch(CameraOneTimeActivity.class, next);
		assertEquals(cam.getString(R.string.share_image), ((TextView) cam.findViewById(R.id.cameraTitle)).getText().toString());
		assertNotNull(((ImageView) cam.findViewById(R.id.cameraImage)).getDrawable());
	}
}
