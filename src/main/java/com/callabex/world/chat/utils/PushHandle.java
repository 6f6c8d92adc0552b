package com.callabex.world.chat.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.callabex.world.R;
import com.callabex.world.chat.caching.BackgroundChatCaching;
import com.callabex.world.chat.caching.robospice.BackgroundChatDataCacheSpice;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.GetBackroundDataResponse;
import com.callabex.world.chat.models.Message;
import com.callabex.world.chat.services.robospice.CustomSpiceManager;
import com.callabex.world.chat.services.robospice.OkHttpService;
import com.octo.android.robospice.SpiceManager;

import java.util.List;

/**
 * Handles a push (the extras of a GCM message, see GcmIntentService). Push extras: chat_id,
 * message_id, firstname (of the sender), type (one of the TYPE_ values below), token, message_ids,
 * user_id (of the sender), message_t (the message's type), message (the message's text),
 * chat_type, chat_name, session_id and ip_address (of a call).
 * <p>
 * A call push (non-empty session_id) is dropped while do-not-disturb (PREFS_DISABLE_WEBRTC) is on.
 * A new message of a chat is fetched and stored (BackgroundChatCaching.getData), with or without a
 * screen in front. With a screen of the app in front, the push goes to its pushCall, once a new
 * message is stored or the messages of a delivered/seen push are marked
 * (BackgroundChatDataCacheSpice.UpdateDeliveredMessages). With no screen in front, a new message or
 * a call is posted as a notification.
 */
public class PushHandle {

    /**
     * type "1": a new message in the chat chat_id; message_id is its id.
     */
    public static final String TYPE_NEW_MESSAGE = "1";
    /**
     * type "2": the messages message_ids of the chat chat_id were delivered or seen.
     */
    public static final String TYPE_MESSAGE_DELIVERED = "2";
    /**
     * type "3": a call from user_id (firstname), with session_id and ip_address.
     */
    public static final String TYPE_CALL = "3";

    public static final String PREFS_DISABLE_WEBRTC = "PREFS_DISABLE_WEBRTC";
    public static final String NOTIFICATION_CHANNEL_ID = "messages";

    private static final int NOTIFICATION_ID_MESSAGE = 1;
    private static final int NOTIFICATION_ID_CALL = 2;

    public static void handlePushNotification(final String chatId, final String messageId, final String firstname,
            final String type, final String token, final String messageIds, final String userId, final String messageT,
            final String message, final String chatType, final String chatName, final String sessionId,
            final String ipAddress, Context ctx) {
        final Context context = ctx.getApplicationContext();
        // A call push is one with a session id.
        final boolean isCall = !TextUtils.isEmpty(sessionId);
        if (isCall && new Preferences(context).getCustomBoolean(PREFS_DISABLE_WEBRTC)) {
            Logger.custom("i", "LOG", "call push dropped: do not disturb");
            return;
        }
        // The text a person reads: "sender: message" (or either part alone).
        final String msg;
        if (TextUtils.isEmpty(firstname)) {
            msg = message;
        } else if (TextUtils.isEmpty(message)) {
            msg = firstname;
        } else {
            msg = firstname + ": " + message;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final BaseActivity active = BaseActivity.getActiveActivity();
                if (active == null || active.isFinishing()) {
                    if (isCall) {
                        postNotification(context, NOTIFICATION_ID_CALL, context.getString(R.string.push_incoming_call),
                                TextUtils.isEmpty(firstname) ? userId : firstname);
                    } else if (TYPE_NEW_MESSAGE.equals(type)) {
                        postNotification(context, NOTIFICATION_ID_MESSAGE,
                                TextUtils.isEmpty(chatName) ? context.getString(R.string.app_name) : chatName, msg);
                        if (!TextUtils.isEmpty(chatId)) {
                            storeMessages(context, chatId, messageId);
                        }
                    }
                    return;
                }
                final Runnable callScreen = new Runnable() {
                    @Override
                    public void run() {
                        if (!active.isFinishing()) {
                            active.pushCall(msg, chatId, messageId, type, messageIds, userId, message, messageT,
                                    firstname, chatType, chatName, sessionId, ipAddress);
                        }
                    }
                };
                if (TYPE_NEW_MESSAGE.equals(type) && !TextUtils.isEmpty(chatId)) {
                    // Stores the chat's messages from the new one on, then tells the screen (on the
                    // main thread).
                    BackgroundChatDataCacheSpice.GetData spice = new BackgroundChatDataCacheSpice.GetData(
                            active.getDaoSession(), active.spiceManager, chatId, messageId,
                            new BackgroundChatCaching.OnChatDBChanged() {
                                @Override
                                public void onChatDBChanged(GetBackroundDataResponse networkData) {
                                    new Handler(Looper.getMainLooper()).post(callScreen);
                                }
                            });
                    active.offlineSpiceManager.execute(spice, null);
                } else if (TYPE_MESSAGE_DELIVERED.equals(type) && !TextUtils.isEmpty(messageIds)) {
                    // Marks the stored messages delivered, then tells the screen (on the main thread).
                    BackgroundChatDataCacheSpice.UpdateDeliveredMessages spice = new BackgroundChatDataCacheSpice.UpdateDeliveredMessages(
                            active.getDaoSession(), active.spiceManager, chatId, messageIds,
                            new BackgroundChatCaching.OnDeliveredMessageDBChanged() {
                                @Override
                                public void onDeliveredMessageDBChanged(List<Message> finalMessages, List<Message> deliveredMessages) {
                                    callScreen.run();
                                }
                            }, active, false, null);
                    active.offlineSpiceManager.execute(spice, null);
                } else {
                    callScreen.run();
                }
            }
        });
    }

    /**
     * With no screen in front: stores the chat's messages from the new one on, through a network
     * spice manager of its own that stops once they are stored.
     */
    private static void storeMessages(Context context, String chatId, String messageId) {
        final SpiceManager spiceManager = new CustomSpiceManager(OkHttpService.class);
        spiceManager.start(context);
        BackgroundChatCaching.getData(SpikaEnterpriseApp.getDaoSession(), spiceManager, chatId, messageId,
                new BackgroundChatCaching.OnChatDBChanged() {
                    @Override
                    public void onChatDBChanged(GetBackroundDataResponse networkData) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                spiceManager.shouldStop();
                            }
                        });
                    }
                });
    }

    /**
     * Posts a notification that opens the app, in the channel NOTIFICATION_CHANNEL_ID.
     */
    private static void postNotification(Context context, int id, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.push_channel_messages), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(id, builder.build());
    }
}
