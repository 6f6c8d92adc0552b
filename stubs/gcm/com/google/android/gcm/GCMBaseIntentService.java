// Stand-in for the GCM client library (com.google.android.gcm), which is not served by any
// registry: only the members the app calls are here.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Intent service that GCMBroadcastReceiver starts. It sorts the intent by action and calls the
 * matching callback: a message, a new registration id, an unregistration or an error.
 */
public abstract class GCMBaseIntentService extends IntentService {

	private static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";

	private static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String EXTRA_ERROR = "error";

	/**
	 * The sender ids are those the registration names; the stand-in does not register itself.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	/**
	 * Public so that a host without a service thread can hand an intent over directly.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext() != null ? getApplicationContext() : this;
		String action = intent.getAction();
		if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		} else if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (registrationId != null) {
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else if (error != null) {
				onError(context, error);
			}
		}
	}

	/**
	 * A message pushed to the device; its data are the intent's extras.
	 */
	protected abstract void onMessage(Context context, Intent intent);

	/**
	 * The device got a registration id.
	 */
	protected abstract void onRegistered(Context context, String registrationId);

	/**
	 * The device was unregistered; the extra's value is passed on.
	 */
	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * Registration or unregistration failed with the given error id.
	 */
	protected abstract void onError(Context context, String errorId);
}
