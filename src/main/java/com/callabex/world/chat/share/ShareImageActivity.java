/*
 * Takes an image shared from another app and forwards its stream URI to CameraOneTimeActivity,
 * tagged "ShareIntent" so that activity can tell it came from a share.
 */
package com.callabex.world.chat.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.callabex.world.chat.CameraOneTimeActivity;
import com.callabex.world.chat.extendables.BaseActivity;

public class ShareImageActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Uri imageUri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
		startActivity(new Intent(this,
				CameraOneTimeActivity.class).putExtra("IntentType", "ShareIntent")
				.putExtra(Intent.EXTRA_STREAM, imageUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Finishing at once makes this activity only a relay, so it does not stay on the back
		// stack.
		finish();
	}
}
