/*
 * Keeps the local greenDAO chat database in step with background server calls. Each public entry
 * point sends a RoboSpice request and, when the reply code is 2000, queues a second request whose
 * loadDataFromNetwork writes through the shared DaoSession and then notifies a listener. getData
 * stores a response's user, contact, messages and chat. The receive, delivered and remove paths
 * look up messages by id from comma-separated strings and set a new status. Entry points always
 * return 1, so results reach callers only through the four callback interfaces.
 */
package com.callabex.world.chat.caching;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.callabex.world.chat.api.robospice.BackgroundDataChatSpice;
import com.callabex.world.chat.caching.utils.DaoUtils;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.models.GetBackroundDataResponse;
import com.callabex.world.chat.models.Message;
import com.callabex.world.chat.models.greendao.Chat;
import com.callabex.world.chat.models.greendao.ChatDao;
import com.callabex.world.chat.models.greendao.Contact;
import com.callabex.world.chat.models.greendao.ContactDao;
import com.callabex.world.chat.models.greendao.DaoSession;
import com.callabex.world.chat.models.greendao.MessageDao;
import com.callabex.world.chat.models.greendao.User;
import com.callabex.world.chat.models.greendao.UserDao;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;
import com.callabex.world.chat.utils.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static entry points and nested request classes and keeps no state between calls. Each
 * request carries its own DaoSession, ids, listener and optional Activity.
 */
public class BackgroundChatCaching {

    /**
     * Receives the whole background-data response after HandleNewData has handled it. It is
     * invoked from the request's own thread, not posted to the UI.
     */
    public interface OnChatDBChanged {
        void onChatDBChanged(GetBackroundDataResponse networkData);
    }

    /**
     * Gets every stored message of the chat or broadcast, read back after the receive handlers
     * changed statuses.
     */
    public interface OnBackReceiveMessageDBChanged {
        void onBackReceiveMessageDBChanged(List<Message> finalMessages);
    }

    /**
     * Gets the chat's full message list and, separately, only the messages that
     * handleNewDataForDelivered found and marked.
     */
    public interface OnDeliveredMessageDBChanged {
        void onDeliveredMessageDBChanged(List<Message> finalMessages, List<Message> deliveredMessages);
    }

    /**
     * Gets one entry per id in the removal string, in the order the ids appear after splitting on
     * commas.
     */
    public interface OnBackRemoveMessageDBChanged {
        void onBackRemoveMessageDBChanged(List<Message> removedMessages);
    }

    /**
     * Fetches messages of chatId from msgId through BackgroundDataChatSpice.GetMessages and, on a
     * reply code of 2000, hands the response to HandleNewData for storage. Any other code leaves
     * the database untouched and never reaches onDBChangeListener. The returned 1 says nothing
     * about the outcome.
     */
    public static Integer getData(final DaoSession daoSession, final SpiceManager spiceManager, String chatId, String msgId, final OnChatDBChanged onDBChangeListener) {
        BackgroundDataChatSpice.GetMessages spice = new BackgroundDataChatSpice.GetMessages(chatId, msgId);
        spiceManager.execute(spice, new CustomSpiceListener<GetBackroundDataResponse>() {
            @Override
            public void onRequestSuccess(GetBackroundDataResponse result) {
                super.onRequestSuccess(result);
                // Storage is queued only from this callback, so it always follows the network
                // reply. Null is passed as the listener because HandleNewData reports through
                // onDBChangeListener itself.
                if (result.getCode() == 2000) {
                    HandleNewData handleNewData = new HandleNewData(daoSession, result, onDBChangeListener);
                    spiceManager.execute(handleNewData, null);
                }
            }
        });
        return 1;
    }

    /**
     * Wraps the storage step as a RoboSpice request so the DAO writes run in loadDataFromNetwork
     * instead of inside the success callback.
     */
    public static class HandleNewData extends CustomSpiceRequest<Void> {

        private DaoSession daoSession;
        /**
         * Kept whole because it is both written to the database and passed unchanged to the
         * listener.
         */
        private GetBackroundDataResponse result;
        private OnChatDBChanged onDBChangeListener;

        public HandleNewData(DaoSession daoSession, GetBackroundDataResponse res, OnChatDBChanged onDBChangeListener) {
            super(Void.class);
            this.daoSession = daoSession;
            this.result = res;
            this.onDBChangeListener = onDBChangeListener;
        }

        @Override
        public Void loadDataFromNetwork() throws Exception {
            // A null or empty message list skips handleNewData entirely, including the user,
            // contact and chat updates, but the listener below still receives the response.
            if (result.messages != null && result.messages.size() > 0) {
                handleNewData(daoSession, result);
            }
            // Called directly on the request's thread; a caller that touches views must switch to
            // the UI thread itself.
            if (onDBChangeListener != null) {
                onDBChangeListener.onChatDBChanged(result);
            }
            return null;
        }
    }

    /**
     * Tells the server which messages were received (msgIds) and which of the user's messages were
     * sent (msgIdsSent), then updates their local statuses. Either string may be empty. They are
     * merged for the request but passed separately to HandleNewDataWhenReceive so each set gets
     * its own status.
     */
    public static Integer receiveMessage(final DaoSession daoSession, SpiceManager spiceManager, String chatId, final String msgIds, final String msgIdsSent, boolean inChat, final OnBackReceiveMessageDBChanged onDBChangeListener, Activity activity) {
        String allMessages;
        // TextUtils.isEmpty treats null and "" alike. For example, msgIds "12,13" with msgIdsSent
        // "20" gives "12,13, 20". An empty msgIds sends msgIdsSent alone, and an empty msgIdsSent
        // sends msgIds alone.
        if (TextUtils.isEmpty(msgIds)) {
            allMessages = msgIdsSent;
        } else if (TextUtils.isEmpty(msgIdsSent)) {
            allMessages = msgIds;
        } else {
            allMessages = msgIds + ", " + msgIdsSent;
        }

        // inChat is forwarded unchanged to the request; it does not affect the local updates that
        // follow.
        BackgroundDataChatSpice.ReceiveMessages spice = new BackgroundDataChatSpice.ReceiveMessages(chatId, allMessages, inChat);
        spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {
            @Override
            public void onRequestSuccess(BaseModel result) {
                super.onRequestSuccess(result);
                if (result.getCode() == 2000) {
                    // The unmerged strings are used here, not allMessages, so received and sent
                    // ids are updated by different passes.
                    HandleNewDataWhenReceive handleNewDataWhenReceive = new HandleNewDataWhenReceive(daoSession, msgIds, msgIdsSent, onDBChangeListener, activity, chatId);
                    spiceManager.execute(handleNewDataWhenReceive, null);
                }
            }
        });
        return 1;
    }

    /**
     * Follows the same flow as receiveMessage but for broadcast messages. The request uses chat id
     * "0" and inChat true, and the follow-up reloads messages by broadcast id instead of chat id.
     */
    public static Integer receiveBroadcastMessage(final DaoSession daoSession, SpiceManager spiceManager, final String broadcastId, final String msgIds, final OnBackReceiveMessageDBChanged onDBChangeListener, Activity activity) {
        BackgroundDataChatSpice.ReceiveMessages spice = new BackgroundDataChatSpice.ReceiveMessages("0", msgIds, true);
        spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {
            @Override
            public void onRequestSuccess(BaseModel result) {
                super.onRequestSuccess(result);
                if (result.getCode() == 2000) {
                    HandleNewDataWhenBroadcastMessageReceive handleNewDataWhenReceive = new HandleNewDataWhenBroadcastMessageReceive(daoSession, msgIds, onDBChangeListener, activity, broadcastId);
                    spiceManager.execute(handleNewDataWhenReceive, null);
                }
            }
        });
        return 1;
    }

    /**
     * Applies receive results in order: received ids first, sent ids second, then it reads back
     * every message of the chat. If an id appears in both strings, status 1 wins because the sent
     * pass runs last.
     */
    public static class HandleNewDataWhenReceive extends CustomSpiceRequest<Void> {

        private DaoSession daoSession;
        private String ids;
        private String idsSent;
        private OnBackReceiveMessageDBChanged onDBChangeListener;
        private Activity activity;
        private String chatId;

        public HandleNewDataWhenReceive(DaoSession daoSession, String ids, String msgIdsSent, OnBackReceiveMessageDBChanged onDBChangeListener, Activity activity, String chatId) {
            super(Void.class);
            this.daoSession = daoSession;
            this.ids = ids;
            this.idsSent = msgIdsSent;
            this.onDBChangeListener = onDBChangeListener;
            this.activity = activity;
            this.chatId = chatId;
        }

        @Override
        public Void loadDataFromNetwork() throws Exception {
            Log.d("LOG", "RECEIVE: " + ids);
            Log.i("LOG", "SENT: " + idsSent);
            handleNewDataForReceive(daoSession, ids);
            handleNewDataForReceiveSent(daoSession, idsSent);
            // Read only after both passes, so the list already carries the new statuses.
            final List<Message> finalMessages = getDbMessages(daoSession, chatId);
            // With an activity, the callback is posted to its UI thread; without one, it runs on
            // the request thread. A null listener is skipped in both cases.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onDBChangeListener != null) {
                            onDBChangeListener.onBackReceiveMessageDBChanged(finalMessages);
                        }
                    }
                });
            } else {
                if (onDBChangeListener != null) {
                    onDBChangeListener.onBackReceiveMessageDBChanged(finalMessages);
                }
            }
            return null;
        }
    }

    /**
     * Broadcast variant: only the received-status pass runs, and the messages reloaded are those
     * whose Broadcast_id equals broadcastId.
     */
    public static class HandleNewDataWhenBroadcastMessageReceive extends CustomSpiceRequest<Void> {

        private DaoSession daoSession;
        private String ids;
        private OnBackReceiveMessageDBChanged onDBChangeListener;
        private Activity activity;
        private String broadcastId;

        public HandleNewDataWhenBroadcastMessageReceive(DaoSession daoSession, String ids, OnBackReceiveMessageDBChanged onDBChangeListener, Activity activity, String broadcastId) {
            super(Void.class);
            this.daoSession = daoSession;
            this.ids = ids;
            this.onDBChangeListener = onDBChangeListener;
            this.activity = activity;
            this.broadcastId = broadcastId;
        }

        @Override
        public Void loadDataFromNetwork() throws Exception {
            // There is no sent-id pass here, since receiveBroadcastMessage takes only one id
            // string.
            handleNewDataForReceive(daoSession, ids);
            final List<Message> finalMessages = getDbBroadcastMessages(daoSession, broadcastId);
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onDBChangeListener != null) {
                            onDBChangeListener.onBackReceiveMessageDBChanged(finalMessages);
                        }
                    }
                });
            } else {
                if (onDBChangeListener != null) {
                    onDBChangeListener.onBackReceiveMessageDBChanged(finalMessages);
                }
            }
            return null;
        }
    }

    /**
     * Marks msgIds as delivered locally without a prior server call. When toRemove is true, it
     * also starts the server removal with the same ids. The delivered update is queued before the
     * removal request is sent.
     */
    public static Integer updateDeliveredMessages(final DaoSession daoSession, SpiceManager spiceManager, String chatId, final String msgIds, final OnDeliveredMessageDBChanged onDBChangeListener, Activity activity, boolean toRemove, final OnBackRemoveMessageDBChanged removeListener) {
        HandleNewDataWhenDelivered handle = new HandleNewDataWhenDelivered(daoSession, msgIds, onDBChangeListener, activity, chatId);
        spiceManager.execute(handle, null);
        if (toRemove) {
            removedMessgaeFromServer(daoSession, spiceManager, msgIds, removeListener, activity);
        }
        return 1;
    }

    /**
     * Asks the server to remove msgIds and, on code 2000, marks them locally through
     * HandleNewDataWhenRemoved. Other codes change nothing locally and never call the listener.
     */
    public static Integer removedMessgaeFromServer(final DaoSession daoSession, SpiceManager spiceManager, final String msgIds, final OnBackRemoveMessageDBChanged onDBChangeListener, final Activity activity) {
        BackgroundDataChatSpice.RemoveMessages spice = new BackgroundDataChatSpice.RemoveMessages(msgIds);
        spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {
            @Override
            public void onRequestSuccess(BaseModel result) {
                super.onRequestSuccess(result);
                if (result.getCode() == 2000) {
                    HandleNewDataWhenRemoved handleNewDataWhenRemoved = new HandleNewDataWhenRemoved(daoSession, msgIds, onDBChangeListener, activity);
                    spiceManager.execute(handleNewDataWhenRemoved, null);
                }
            }
        });
        return 1;
    }

    /**
     * Marks each listed message with status 3 and reports them. Unlike the receive handlers, it
     * notifies only when an activity is given.
     */
    public static class HandleNewDataWhenRemoved extends CustomSpiceRequest<Void> {
        private DaoSession daoSession;
        private String ids;
        private OnBackRemoveMessageDBChanged onDBChangeListener;
        private Activity activity;

        public HandleNewDataWhenRemoved(DaoSession daoSession, String ids, OnBackRemoveMessageDBChanged onDBChangeListener, Activity activity) {
            super(Void.class);
            this.daoSession = daoSession;
            this.ids = ids;
            this.onDBChangeListener = onDBChangeListener;
            this.activity = activity;
        }

        @Override
        public Void loadDataFromNetwork() throws Exception {
            List<Message> removedMessages = new ArrayList<>();
            if (daoSession != null) {
                // Ids are split on bare commas, so "4,5" gives two lookups. greenDAO's unique()
                // returns null when no row matches and throws if more than one does.
                String[] messageIds = ids.split(",");
                MessageDao messageDao = daoSession.getMessageDao();
                for (String item : messageIds) {
                    com.callabex.world.chat.models.greendao.Message messageFromDb = messageDao.queryBuilder().where(MessageDao.Properties.Id.eq(item)).unique();
                    if (messageFromDb != null) {
                        messageFromDb.setMessage_status(3); // removed
                        messageDao.update(messageFromDb);
                    }
                    // The conversion runs for every id, found or not, so the reported list has as
                    // many entries as the split produced.
                    removedMessages.add(DaoUtils.convertDaoMessageToMessageModel(messageFromDb));
                }
            }
            // With a null activity the listener is never called, although the rows have already
            // been updated.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onDBChangeListener != null) {
                            onDBChangeListener.onBackRemoveMessageDBChanged(removedMessages);
                        }
                    }
                });
            }
            return null;
        }
    }

    /**
     * Loads every stored message whose Chat_id equals chatId and converts it to the API Message
     * model. A null session yields an empty list rather than null.
     */
    private static List<Message> getDbMessages(DaoSession session, String chatId) {
        List<Message> messages = new ArrayList<>();
        if (session != null) {
            List<com.callabex.world.chat.models.greendao.Message> doaMessages = session.getMessageDao().queryBuilder().where(MessageDao.Properties.Chat_id.eq(chatId)).build().list();
            messages.addAll(DaoUtils.converDaoMessagesToMessagesModel(doaMessages));
        }
        return messages;
    }

    /**
     * Same as getDbMessages but filters on Broadcast_id; a null session again yields an empty
     * list.
     */
    private static List<Message> getDbBroadcastMessages(DaoSession session, String broadcastId) {
        List<Message> messages = new ArrayList<>();
        if (session != null) {
            List<com.callabex.world.chat.models.greendao.Message> doaMessages = session.getMessageDao().queryBuilder().where(MessageDao.Properties.Broadcast_id.eq(broadcastId)).build().list();
            messages.addAll(DaoUtils.converDaoMessagesToMessagesModel(doaMessages));
        }
        return messages;
    }

    /**
     * Marks the ids delivered, then reloads the chat's messages. A null chatId leaves
     * finalMessages empty while deliveredMessages is still filled.
     */
    public static class HandleNewDataWhenDelivered extends CustomSpiceRequest<Void> {
        private DaoSession daoSession;
        private String ids;
        private OnDeliveredMessageDBChanged onDBChangeListener;
        private Activity activity;
        private String chatId;

        public HandleNewDataWhenDelivered(DaoSession daoSession, String ids, OnDeliveredMessageDBChanged onDBChangeListener, Activity activity, String chatId) {
            super(Void.class);
            this.daoSession = daoSession;
            this.ids = ids;
            this.onDBChangeListener = onDBChangeListener;
            this.activity = activity;
            this.chatId = chatId;
        }

        @Override
        public Void loadDataFromNetwork() throws Exception {
            // Runs before the reload so finalMessages already reflects status 2 on the delivered
            // rows.
            final List<Message> deliveredMessages = handleNewDataForDelivered(daoSession, ids);
            final List<Message> finalMessages = new ArrayList<>();
            if (chatId != null) {
                finalMessages.addAll(getDbMessages(daoSession, chatId));
            }
            // The listener is reached only through the activity's UI thread, so with a null
            // activity both lists are dropped.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onDBChangeListener != null) {
                            onDBChangeListener.onDeliveredMessageDBChanged(finalMessages, deliveredMessages);
                        }
                    }
                });
            }
            return null;
        }
    }

    /**
     * Sets status 6 on each listed message that exists locally. Ids with no row are skipped
     * silently, and a null session or null ids make the call a no-op.
     */
    private static void handleNewDataForReceive(DaoSession daoSession, String ids) {
        if (daoSession != null && ids != null) {
            String[] messageIds = ids.split(",");
            MessageDao messageDao = daoSession.getMessageDao();
            for (String item : messageIds) {
                // Each id costs one query plus one update; nothing is batched or wrapped in a
                // transaction here.
                com.callabex.world.chat.models.greendao.Message messageFromDb = messageDao.queryBuilder().where(MessageDao.Properties.Id.eq(item)).unique();
                if (messageFromDb != null) {
                    messageFromDb.setMessage_status(6); // received in background
                    messageDao.update(messageFromDb);
                }
            }
        }
    }

    /**
     * Runs the same pass for the user's outgoing ids, setting status 1; a null session or null
     * idsSent does nothing.
     */
    private static void handleNewDataForReceiveSent(DaoSession daoSession, String idsSent) {
        if (daoSession != null && idsSent != null) {
            String[] messageIds = idsSent.split(",");
            MessageDao messageDao = daoSession.getMessageDao();
            for (String item : messageIds) {
                com.callabex.world.chat.models.greendao.Message messageFromDb = messageDao.queryBuilder().where(MessageDao.Properties.Id.eq(item)).unique();
                if (messageFromDb != null) {
                    messageFromDb.setMessage_status(1); // sent
                    messageDao.update(messageFromDb);
                }
            }
        }
    }

    /**
     * Sets status 2 and collects converted copies of only the rows that were found, so the
     * returned list can be shorter than the id list. For example, ids "7,8" with only row 7 stored
     * returns one message.
     */
    private static List<Message> handleNewDataForDelivered(DaoSession daoSession, String ids) {
        List<Message> deliveredMessages = new ArrayList<>();
        if (daoSession != null) {
            String[] messageIds = ids.split(",");
            MessageDao messageDao = daoSession.getMessageDao();
            for (String item : messageIds) {
                com.callabex.world.chat.models.greendao.Message messageFromDb = messageDao.queryBuilder().where(MessageDao.Properties.Id.eq(item)).unique();
                if (messageFromDb != null) {
                    messageFromDb.setMessage_status(2); // delivered
                    messageDao.update(messageFromDb);
                    deliveredMessages.add(DaoUtils.convertDaoMessageToMessageModel(messageFromDb));
                }
            }
        }
        return deliveredMessages;
    }

    /**
     * Writes one background-data response in a fixed order: the response user and matching
     * contact, then each message with its author, then the chat row. The ids gathered in the user
     * and contact step feed the chat row, which is why the chat is written last. Nothing happens
     * when daoSession is null.
     */
    private static void handleNewData(DaoSession daoSession, GetBackroundDataResponse networkData) {
        if (daoSession != null) {

            UserDao userDao = daoSession.getUserDao();
            MessageDao messageDao = daoSession.getMessageDao();
            ChatDao chatDao = daoSession.getChatDao();
            ContactDao contactDao = daoSession.getContactDao();

            //создание или обновление юзера в БД
            Long finalUserModelId = 0L;
            // Both link ids stay 0 when the response has no user, and the chat update below treats
            // 0 as "leave the stored link as it is".
            Long finalContactModelIdForChat = 0L;
            User finalUserModel;
            if (networkData.user != null) {
                // Existence is checked with count() before unique(), so the update path only runs
                // when a row exists. An existing row is merged with the network user; otherwise a
                // new row is built from null and inserted.
                boolean userExist = userDao.queryBuilder().where(UserDao.Properties.Id.eq(networkData.user.id)).count() > 0;
                if (userExist) {
                    finalUserModel = userDao.queryBuilder().where(UserDao.Properties.Id.eq(networkData.user.id)).unique();
                    finalUserModel = DaoUtils.convertUserModelToUserDao(finalUserModel, networkData.user);
                    userDao.update(finalUserModel);
                    finalUserModelId = finalUserModel.getId();
                } else {
                    finalUserModel = DaoUtils.convertUserModelToUserDao(null, networkData.user);
                    userDao.insert(finalUserModel);
                    finalUserModelId = finalUserModel.getId();
                }

                // Starts as the user's own id. It is replaced by the local contact's id only if a
                // contact whose Phone_id equals that user id exists. No contact is ever created
                // here.
                finalContactModelIdForChat = networkData.user.getId();
                boolean contactExist = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(networkData.user.getId())).count() > 0;
                if (contactExist) {
                    Contact contact = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(networkData.user.getId())).unique();
                    // A zero numeric id leaves the stored server id unchanged.
                    if (networkData.user.user_id_numeric != 0) {
                        contact.setServer_id(networkData.user.user_id_numeric);
                    }
                    contact = DaoUtils.addFromUserToContact(contact, networkData.user.image, networkData.user.image_thumb, networkData.user.status);
                    finalContactModelIdForChat = contact.getId();
                    // insertOrReplace rewrites the whole contact row with the merged server id,
                    // image, thumbnail and status.
                    contactDao.insertOrReplace(contact);
                }
            }

            //обновление сообщений (запись в базу)
            for (com.callabex.world.chat.models.Message mess : networkData.messages) {
                // Both ids are reset for each message, so a message without a user is stored with
                // contact id 0 rather than the previous author's.
                Long finalUserMessageModelId = 0L;
                Long finalContactModelId = 0L;
                if (mess.user != null) {
                    // The author is upserted the same way as the response user above, once per
                    // message, even when several messages share an author.
                    boolean userExist = userDao.queryBuilder().where(UserDao.Properties.Id.eq(mess.user.getId())).count() > 0;
                    if (userExist) {
                        finalUserModel = userDao.queryBuilder().where(UserDao.Properties.Id.eq(mess.user.getId())).unique();
                        finalUserModel = DaoUtils.convertUserModelToUserDao(finalUserModel, mess.user);
                        userDao.update(finalUserModel);
                        finalUserMessageModelId = finalUserModel.getId();
                    } else {
                        finalUserModel = DaoUtils.convertUserModelToUserDao(null, mess.user);
                        userDao.insert(finalUserModel);
                        finalUserMessageModelId = finalUserModel.getId();
                    }

                    finalContactModelId = mess.user.getId();
                    boolean contactExist = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(mess.user.getId())).count() > 0;
                    if (contactExist) {
                        Contact contact = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(mess.user.getId())).unique();
                        if (mess.user.user_id_numeric != 0) {
                            contact.setServer_id(mess.user.user_id_numeric);
                        }
                        contact = DaoUtils.addFromUserToContact(contact, mess.user.image, mess.user.image_thumb, mess.user.status);
                        finalContactModelId = contact.getId();
                        contactDao.insertOrReplace(contact);
                    }
                }
                // Set on the network model before conversion, so every message stored here carries
                // status 5, whether it is new or already present.
                mess.message_status = 5; // received
                //сообщение
                com.callabex.world.chat.models.greendao.Message finalMessageModel = messageDao.queryBuilder().where(MessageDao.Properties.Id.eq(mess.id)).unique();
                // An existing row keeps its stored isMe flag. A new row counts as the current
                // user's when the author id equals Helper.getUserId() parsed as a long. For
                // example, author 42 with user id "42" gives true, and a message with no user
                // gives false.
                boolean isMessageMe = true;
                if (finalMessageModel == null) {
                    isMessageMe = mess.user != null && mess.user.getId() == Long.parseLong(Helper.getUserId());
                } else {
                    isMessageMe = finalMessageModel.getIsMe();
                }
                // The conversion receives the existing row or null, the chat id from the response
                // and the contact id from above. setIsMe runs afterwards so the decision made
                // above is what gets stored.
                finalMessageModel = DaoUtils.convertMessageModelToMessageDao(finalMessageModel, mess, networkData.chat.getId(), finalContactModelId);
                finalMessageModel.setIsMe(isMessageMe);
                messageDao.insertOrReplace(finalMessageModel);
            }
            //обновление чата
            boolean chatExist = chatDao.queryBuilder().where(ChatDao.Properties.Id.eq(networkData.chat.getId())).count() > 0;

            // For an existing chat, the string fields and unread are copied only when non-null, so
            // a sparse response keeps the stored values.
            if (chatExist) {
                Chat usedChatModel = chatDao.queryBuilder().where(ChatDao.Properties.Id.eq(networkData.chat.getId())).unique();
                // Sets the same id that was just matched, so the primary key does not change.
                usedChatModel.setId(networkData.chat.getId());
                if (networkData.chat.chat_name != null)
                    usedChatModel.setChat_name(networkData.chat.chat_name);
                if (networkData.chat.seen_by != null)
                    usedChatModel.setSeen_by(networkData.chat.seen_by);
                if (networkData.chat.image_thumb != null)
                    usedChatModel.setImage_thumb(networkData.chat.image_thumb);
                if (networkData.chat.image != null)
                    usedChatModel.setImage(networkData.chat.image);
                if (networkData.chat.admin_id != null)
                    usedChatModel.setAdmin_id(networkData.chat.admin_id);
                // These primitive fields are always copied, including zero defaults.
                usedChatModel.setIs_active(networkData.chat.is_active);
                usedChatModel.setType(networkData.chat.type);
                usedChatModel.setIs_private(networkData.chat.is_private);
                if (networkData.chat.password != null)
                    usedChatModel.setPassword(networkData.chat.password);
                usedChatModel.setIs_member(networkData.chat.is_member);
                // modified only moves forward: stored 100 with incoming 90 keeps 100, while
                // incoming 120 sets 120.
                if (usedChatModel.getModified() < networkData.chat.modified)
                    usedChatModel.setModified(networkData.chat.modified);
                // is_admin is numeric, and only the value 1 maps to true.
                usedChatModel.setIsAdmin(networkData.chat.is_admin == 1);


                // The links from the user step overwrite the stored ones only when non-zero, so a
                // response without a user keeps the chat's current links.
                if (finalUserModelId != 0)
                    usedChatModel.setUserIdProperty(finalUserModelId);
                if (finalContactModelIdForChat != 0)
                    usedChatModel.setContactIdPropertyChat(finalContactModelIdForChat);
                if (networkData.chat.unread != null)
                    usedChatModel.setUnread(networkData.chat.unread);
                chatDao.update(usedChatModel);
            } else {
                // A new chat is built in one constructor call. Fixed 0, true, empty-string and 0l
                // values fill the positions the response does not supply, and the user and contact
                // ids from above may be 0.
                Chat finalChatModel = new Chat(
                        networkData.chat.getId(),
                        networkData.chat.chat_name,
                        networkData.chat.seen_by,
                        0,
                        networkData.chat.image_thumb,
                        networkData.chat.image,
                        networkData.chat.admin_id,
                        networkData.chat.is_active,
                        networkData.chat.type,
                        networkData.chat.is_private,
                        networkData.chat.password,
                        networkData.chat.unread,
                        networkData.chat.is_member,
                        networkData.chat.modified,
                        true,
                        networkData.chat.is_admin == 1,
                        0l,
                        "",
                        0l,
                        finalUserModelId,
                        0l,
                        finalContactModelIdForChat);
                // insert is used rather than insertOrReplace because the count above found no row
                // with this id.
                chatDao.insert(finalChatModel);
            }
        }
    }
}
