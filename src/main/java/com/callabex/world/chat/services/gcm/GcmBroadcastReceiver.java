/*
 * Routes the GCM broadcasts the library receives to GcmIntentService by naming that class as the
 * handling service.
 */
package com.callabex.world.chat.services.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GcmBroadcastReceiver extends GCMBroadcastReceiver
{
	@Override
	protected String getGCMIntentServiceClassName(Context context)
	{
		return GcmIntentService.class.getName();
	}
}
