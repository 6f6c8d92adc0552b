// Stand-in for the GCM client library (com.google.android.gcm), which is not served by any
// registry: only the members the app calls are here.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM broadcasts (com.google.android.c2dm.intent.RECEIVE and .REGISTRATION) and hands
 * each one, with its action and extras, to the intent service named by
 * getGCMIntentServiceClassName.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent.getAction());
		if (intent.getExtras() != null) {
			serviceIntent.putExtras(intent.getExtras());
		}
		serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(serviceIntent);
	}

	/**
	 * The class name of the service that handles the broadcasts; subclasses name their own.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
