/*
 * Receives GCM push messages and registration callbacks through the GCM library's intent service.
 * onMessage copies thirteen known string extras out of the push bundle and passes them, with this
 * service as the context, to PushHandle.handlePushNotification in a single call. Each extra that
 * is absent defaults to an empty string. A push with an empty bundle is ignored. onRegistered
 * hands the new registration id to GoogleUtils for storage.
 */
package com.callabex.world.chat.services.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gcm.GCMBaseIntentService;
import com.callabex.world.chat.utils.GoogleUtils;
import com.callabex.world.chat.utils.Logger;
import com.callabex.world.chat.utils.PushHandle;

public class GcmIntentService extends GCMBaseIntentService
{
	public GcmIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();

		// An empty bundle has no fields to forward, so the push is dropped without calling
		// PushHandle.
		if (!extras.isEmpty())
		{
			// Only the field names are logged: the values hold the token and the session id.
			Logger.i("PushReceived: " + TextUtils.join(", ", extras.keySet()));

			// Each field starts as an empty string, so a key the sender leaves out still reaches
			// PushHandle as a value instead of being skipped.
			String chatId = "";
			String messageId = "";
			String firstname = "";
			String type = "";
			String token = "";
			String messageIds = "";
			String userId = "";
			String messageT = "";
			String message = "";
			String chatType = "";
			String chatName = "";
			String sessionId = "";
			String ipAddress = "";

			if (extras.containsKey("chat_id"))
			{
				chatId = extras.getString("chat_id");
			}

			if (extras.containsKey("message_id"))
			{
				messageId = extras.getString("message_id");
			}

			if (extras.containsKey("firstname"))
			{
				firstname = extras.getString("firstname");
			}

			if (extras.containsKey("type"))
			{
				type = extras.getString("type");
			}

			if (extras.containsKey("token"))
			{
				token = extras.getString("token");
			}

			if (extras.containsKey("message_ids"))
			{
				messageIds = extras.getString("message_ids");
			}

			if (extras.containsKey("user_id"))
			{
				userId = extras.getString("user_id");
			}

			if (extras.containsKey("message_t"))
			{
				messageT = extras.getString("message_t");
			}

			if (extras.containsKey("message"))
			{
				message = extras.getString("message");
			}

			if (extras.containsKey("chat_type"))
			{
				chatType = extras.getString("chat_type");
			}

			if (extras.containsKey("chat_name"))
			{
				chatName = extras.getString("chat_name");
			}

			if (extras.containsKey("session_id"))
			{
				sessionId = extras.getString("session_id");
			}
			
			if (extras.containsKey("ip_address"))
			{
				ipAddress = extras.getString("ip_address");
			}

			// Arguments are matched to handlePushNotification by position, and all of them are
			// strings, so swapping two still compiles but delivers the wrong field.
			PushHandle.handlePushNotification(chatId, messageId, firstname, type, token, messageIds, userId, messageT, message, chatType, chatName, sessionId, ipAddress, this);
		}
	}

	@Override
	protected void onRegistered(Context ctx, String registrationId)
	{
		// Registration only stores the id; no other work is done here.
		new GoogleUtils().storeRegistrationId(ctx, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
	}

	@Override
	protected void onError(Context context, String errorId)
	{
	}
}
