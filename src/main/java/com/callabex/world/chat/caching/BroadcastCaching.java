/*
 * Keeps a local greenDAO database of broadcasts, their members and their messages in step with a
 * server that is reached through RoboSpice requests. The public getters hand back what is already
 * stored and start a network request at the same time. On a success code, a further spice request
 * writes the server data to the database, re-reads it and passes the result to a listener on the
 * UI thread. Each database step goes through the DAO session of a BaseActivity, so any other
 * Activity gets empty lists, null or no change. Member edits, deletes and contact lookups work
 * directly on the same tables.
 */
package com.callabex.world.chat.caching;

import android.app.Activity;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.api.robospice.BroadcastSpice;
import com.callabex.world.chat.caching.utils.DaoUtils;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.Broadcast;
import com.callabex.world.chat.models.BroadcastHolder;
import com.callabex.world.chat.models.BroadcastMember;
import com.callabex.world.chat.models.GetBroadcastMessagesResponse;
import com.callabex.world.chat.models.greendao.BroadcastDao;
import com.callabex.world.chat.models.greendao.BroadcastMembers;
import com.callabex.world.chat.models.greendao.BroadcastMembersDao;
import com.callabex.world.chat.models.greendao.Contact;
import com.callabex.world.chat.models.greendao.ContactDao;
import com.callabex.world.chat.models.greendao.MessageDao;
import com.callabex.world.chat.models.greendao.User;
import com.callabex.world.chat.models.greendao.UserDao;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;
import com.callabex.world.chat.utils.Utils;
import com.callabex.world.contacts.ContactFromAddressBook;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

public class BroadcastCaching {

    public interface OnBroadcastNetworkResult {
        public void onBroadcastNetworkResult();
    }

    /**
     * Receives the full broadcast list as read back from the database after server data has been
     * merged, not the server's own list; HandleNewData calls it on the UI thread.
     */
    public interface OnBroadcastDBChanged {
        public void onBroadcastDBChanged(List<Broadcast> listOfNewBroadcastsData);
    }

    /**
     * Receives a response object that is built from the database after
     * HandleNewBroadcastMessageData has stored the messages, not the raw server response.
     */
    public interface OnBroadcastMessageDBChanged {
        public void onBroadcastMessageDBChanged(GetBroadcastMessagesResponse result);
    }

    /**
     * Returns the cached broadcasts at once, in the state they had before this call's server data
     * arrives; the listener gets the merged state later. A request failure is reported with no
     * message. A response code other than 2000 is reported as a generic error, and the database is
     * left untouched.
     */
    public static List getData(final Activity activity, final SpiceManager spiceManager, final OnBroadcastDBChanged onDbChanged) {
        List listToReturn = getDBData(activity);
        BroadcastSpice.GetBroadcasts spice = new BroadcastSpice.GetBroadcasts();
        spiceManager.execute(spice, new CustomSpiceListener<BroadcastHolder>() {
            @Override
            public void onRequestFailure(SpiceException arg0) {
                super.onRequestFailure(arg0);
                Utils.onFailedUniversal(null, activity);
            }

            @Override
            public void onRequestSuccess(BroadcastHolder arg0) {
                super.onRequestSuccess(arg0);
                // Only code 2000 leads to a write. The write runs as its own spice request, so the
                // database work happens on RoboSpice's worker thread. It is executed with a null
                // listener, so its outcome is seen only through onDbChanged.
                if (arg0.getCode() == 2000) {
                    HandleNewData handleNewData = new HandleNewData(activity, arg0.broadcast_list, onDbChanged);
                    spiceManager.execute(handleNewData, null);
                } else {
                    String message = activity.getString(R.string.e_something_went_wrong);
                    Utils.onFailedUniversal(message, activity, arg0.getCode(), false);
                }
            }
        });

        return listToReturn;
    }

    /**
     * When members is null, the member list for this broadcast is read from the database; either
     * way, each member is then turned into a contact by phone id.
     */
    public static List getMembers(Activity activity, List<BroadcastMember> members, Broadcast broadcast) {
        return getContactsFromMermbers(activity, (members == null) ? getMembers(activity, broadcast) : members);
    }

    /**
     * With refreshBroadcast set, the broadcast passed in is replaced by the one re-read from the
     * database, so member changes made since the caller loaded it are taken into account. The two
     * log lines show the broadcast before and after.
     */
    public static List getNonMembers(Activity activity, Broadcast broadcast, boolean refreshBroadcast) {
        Log.d("LOG", "OLD: " + broadcast.toString());
        if (refreshBroadcast) {
            broadcast = getRefreshedBroadcast(activity, broadcast);
        }
        Log.w("LOG", "NEW: " + broadcast.toString());
        return getNonMembersFromBroadcast(activity, broadcast);
    }

    /**
     * Builds a fresh model from the stored row with this id and attaches that row's stored
     * members. Returns null when the activity is not a BaseActivity.
     */
    public static Broadcast getRefreshedBroadcast(Activity activity, Broadcast broadcast) {
        Broadcast newBroadcast = null;
        if (activity instanceof BaseActivity) {
            BroadcastDao broadcastDao = ((BaseActivity) activity).getDaoSession().getBroadcastDao();
            BroadcastMembersDao broadcastMembersDao = ((BaseActivity) activity).getDaoSession().getBroadcastMembersDao();
            com.callabex.world.chat.models.greendao.Broadcast broadDao = broadcastDao
                    .queryBuilder()
                    .where(BroadcastDao.Properties.Id.eq(broadcast.id))
                    .unique();
            // greenDAO's unique() gives null when no row has this id and throws when more than one
            // does.
            newBroadcast = DaoUtils.convertDaoBroadcastToBroadcast(broadDao);
            List<BroadcastMembers> membersList = broadcastMembersDao
                    .queryBuilder()
                    .where(BroadcastMembersDao.Properties.Broadcast_id.eq(newBroadcast.id))
                    .build().list();
            newBroadcast.broadcast_members = DaoUtils.convertDaoBroadcastMembersToBroadcastMembers(membersList);
        }
        return newBroadcast;
    }

    /**
     * Reads the stored member rows for the broadcast id. Gives an empty list when there are none
     * or when the activity is not a BaseActivity.
     */
    public static List<BroadcastMember> getMembers(Activity activity, Broadcast broadcast) {
        List<BroadcastMember> returnedList = new ArrayList<>();

        if (activity instanceof BaseActivity) {
            BroadcastMembersDao broadcastMemberDao = ((BaseActivity) activity).getDaoSession().getBroadcastMembersDao();

            List<BroadcastMembers> listFromDb = broadcastMemberDao.queryBuilder()
                    .where(BroadcastMembersDao.Properties.Broadcast_id.eq(broadcast.id))
                    .build().list();
            returnedList.addAll(DaoUtils.convertDaoBroadcastMembersToBroadcastMembers(listFromDb));
        }
        return returnedList;
    }

    /**
     * Removes the broadcast row first and then all of its member rows, with the member deletion
     * done in one transaction.
     */
    public static void deleteBroadcast(Activity activity, Broadcast broadcast) {

        if (activity instanceof BaseActivity) {
            BroadcastDao broadcastDao = ((BaseActivity) activity).getDaoSession().getBroadcastDao();
            BroadcastMembersDao broadcastMemberDao = ((BaseActivity) activity).getDaoSession().getBroadcastMembersDao();

            com.callabex.world.chat.models.greendao.Broadcast broadcastFromDB = broadcastDao
                    .queryBuilder()
                    .where(BroadcastDao.Properties.Id.eq(broadcast.id))
                    .build()
                    .unique();

            broadcastDao.delete(broadcastFromDB);

            List<BroadcastMembers> membersForDelete = broadcastMemberDao
                    .queryBuilder()
                    .where(BroadcastMembersDao.Properties.Broadcast_id.eq(broadcast.id))
                    .build()
                    .list();
            broadcastMemberDao.deleteInTx(membersForDelete);
        }
    }

    /**
     * For each user id in ids, deletes at most one member row that matches both this broadcast and
     * that user. Ids with no matching row are skipped.
     */
    public static void removeMembers(Activity activity, Broadcast broadcast, List<String> ids) {
        if (activity instanceof BaseActivity) {
            BroadcastMembersDao broadcastMemberDao = ((BaseActivity) activity).getDaoSession().getBroadcastMembersDao();
            for (String id : ids) {
                BroadcastMembers memberForDelete = broadcastMemberDao.queryBuilder()
                        .where(BroadcastMembersDao.Properties.Broadcast_id.eq(broadcast.id), BroadcastMembersDao.Properties.User_id.eq(id))
                        .limit(1)
                        .unique();
                if (memberForDelete != null) {
                    broadcastMemberDao.delete(memberForDelete);
                }
            }
        }
    }

    /**
     * New rows get ids after the highest member id in the whole table, not only in this broadcast.
     * Example: if the highest id is 41 and ids is ["7","9"], rows 42 and 43 are written for users
     * 7 and 9. Each id must parse as a long, or Long.valueOf throws. The two trailing "0" values
     * are passed as they stand.
     */
    public static void addMembers(Activity activity, Broadcast broadcast, List<String> ids) {
        if (activity instanceof BaseActivity) {
            BroadcastMembersDao broadcastMemberDao = ((BaseActivity) activity).getDaoSession().getBroadcastMembersDao();
            // Stays zero when the table is empty, so the first new row gets id 1.
            long lastId = 0;
            BroadcastMembers lastMember = broadcastMemberDao.queryBuilder()
                    .orderDesc(BroadcastMembersDao.Properties.Id)
                    .limit(1)
                    .unique();

            if (lastMember != null) {
                lastId = lastMember.getId();
            }

            for (String id : ids) {
                BroadcastMembers newMember = new BroadcastMembers((lastId + 1), broadcast.id, Long.valueOf(id), "0", "0");
                // insertOrReplace overwrites any row that already has the same primary key.
                broadcastMemberDao.insertOrReplace(newMember);
                lastId++;
            }
        }
    }

    /**
     * Returns favourite contacts whose phone id is not among the broadcast's member user ids.
     * Example: for members with user ids 5 and 8 and favourites with phone ids 5, 6 and 8, only
     * the contact with phone id 6 is returned. Needs broadcast.broadcast_members to be non-null.
     */
    private static List<ContactFromAddressBook> getNonMembersFromBroadcast(Activity activity, Broadcast broadcast) {
        List<ContactFromAddressBook> contacts = new ArrayList<>();
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            WhereCondition[] conditions = new WhereCondition[broadcast.broadcast_members.size()];
            List<Long> userIds = new ArrayList<>();
            int i = 0;
            for (BroadcastMember item : broadcast.broadcast_members) {
                conditions[i] = ContactDao.Properties.Id.notEq(item.user_id);
                i++;
                userIds.add(Long.valueOf(item.user_id));
            }
            // The filter applied is Phone_id not in the member user ids, combined with Is_favorite
            // equal to true.
            List<Contact> listDao = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.notIn(userIds), ContactDao.Properties.Is_favorite.eq(true)).build().list();
            contacts = DaoUtils.convertDaoContactsToContacts(listDao);
        }
        return contacts;
    }

    /**
     * Looks up one contact per member, matching the contact's phone id against the member's user
     * id, and keeps the members' order. unique() throws if two stored contacts share a phone id.
     */
    private static List<ContactFromAddressBook> getContactsFromMermbers(Activity activity, List<BroadcastMember> members) {
        List<ContactFromAddressBook> contacts = new ArrayList<>();
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            for (BroadcastMember item : members) {
                Contact contactModelDao = contactDao.queryBuilder()
                        .where(ContactDao.Properties.Phone_id.eq(item.user_id))
                        .unique();
                contacts.add(DaoUtils.convertDaoContactToContact(contactModelDao));
            }
        }
        return contacts;
    }

    /**
     * For each broadcast from the server, its stored members are replaced by the server's list.
     * The broadcast row is then updated if its id already exists, or inserted if not. Broadcasts
     * absent from the server list stay in the database.
     */
    private static void handleNewData(Activity activity, List<Broadcast> broadcasts) {
        if (activity instanceof BaseActivity) {
            BroadcastDao broadcastDao = ((BaseActivity) activity).getDaoSession().getBroadcastDao();
            BroadcastMembersDao broadcastMemberDao = ((BaseActivity) activity).getDaoSession().getBroadcastMembersDao();

            for (Broadcast item : broadcasts) {
                List<BroadcastMembers> membersForDelete = broadcastMemberDao
                        .queryBuilder()
                        .where(BroadcastMembersDao.Properties.Broadcast_id.eq(item.id))
                        .build()
                        .list();
                // Deleting first means members dropped on the server also leave the cache, rather
                // than lingering beside the new rows.
                broadcastMemberDao.deleteInTx(membersForDelete);
                for (BroadcastMember member : item.broadcast_members) {
                    // Passing null as the first argument makes the converter build a new DAO row
                    // instead of starting from an existing one.
                    BroadcastMembers finalBroadcasatMember = DaoUtils.convertBroadcastMemberToBroadcastMemberDao(null, member);
                    broadcastMemberDao.insertOrReplace(finalBroadcasatMember);
                }

                // The count decides between update and insert. For an update, the existing row is
                // loaded again and passed to the converter as its base, with 0L as the third
                // argument in both branches.
                if (broadcastDao.queryBuilder().where(BroadcastDao.Properties.Id.eq(item.id)).count() > 0) {
                    com.callabex.world.chat.models.greendao.Broadcast finalBroadcastDao = DaoUtils.convertBroadcastToBroadcastDao(broadcastDao.queryBuilder().where(BroadcastDao.Properties.Id.eq(item.id)).build().unique(), item, 0L);
                    broadcastDao.update(finalBroadcastDao);
                } else {
                    com.callabex.world.chat.models.greendao.Broadcast finalBroadcastDao = DaoUtils.convertBroadcastToBroadcastDao(null, item, 0L);
                    broadcastDao.insert(finalBroadcastDao);
                }
            }
        }
    }

    /**
     * Reads all stored broadcasts with the newest id first. To each one it attaches its member
     * rows and sets lastMessageId to the highest stored message id with that broadcast id. A
     * broadcast with no stored message keeps the lastMessageId the converter gave it. A
     * non-BaseActivity gets an empty list.
     */
    private static List<Broadcast> getDBData(Activity activity) {
        List<Broadcast> broadcasts = new ArrayList<>();
        List<Broadcast> returnedList = new ArrayList<>();
        if (activity instanceof BaseActivity) {
            BroadcastDao broadcastDao = ((BaseActivity) activity).getDaoSession().getBroadcastDao();
            BroadcastMembersDao broadcastMembersDao = ((BaseActivity) activity).getDaoSession().getBroadcastMembersDao();
            returnedList = DaoUtils.convertDaoBroadcastsToBroadcasts(broadcastDao.queryBuilder().orderDesc(BroadcastDao.Properties.Id).build().list());

            for (Broadcast item : returnedList) {
                List<BroadcastMembers> membersList = broadcastMembersDao
                        .queryBuilder()
                        .where(BroadcastMembersDao.Properties.Broadcast_id.eq(item.id))
                        .build().list();
                item.broadcast_members = DaoUtils.convertDaoBroadcastMembersToBroadcastMembers(membersList);
                com.callabex.world.chat.models.greendao.Message lastMessageStoredInDatabase = ((BaseActivity) activity)
                        .getDaoSession().getMessageDao().queryBuilder()
                        .where(MessageDao.Properties.Broadcast_id.eq(item.id))
                        .orderDesc(MessageDao.Properties.Id)
                        .limit(1)
                        .unique();

                if (lastMessageStoredInDatabase != null) {
                    item.lastMessageId = lastMessageStoredInDatabase.getId();
                }
            }
        }
        return returnedList;
    }

    /**
     * Background spice request that writes server broadcasts into the database and then reports
     * the re-read list. It returns no data, so callers see the result only through the listener.
     */
    public static class HandleNewData extends CustomSpiceRequest<Void> {

        private List<Broadcast> broadcasts;
        private Activity activity;
        private OnBroadcastDBChanged onDBChangeListener;

        public HandleNewData(Activity activity, List<Broadcast> items, OnBroadcastDBChanged onDBChangeListener) {
            super(Void.class);
            this.activity = activity;
            this.broadcasts = items;
            this.onDBChangeListener = onDBChangeListener;
        }

        @Override
        public Void loadDataFromNetwork() throws Exception {
            handleNewData(activity, broadcasts);
            final List<Broadcast> finalResult = getDBData(activity);
            // The listener is posted to the UI thread because this method runs off it. With a null
            // listener, the data is stored without any notice.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onDBChangeListener != null) {
                        onDBChangeListener.onBroadcastDBChanged(finalResult);
                    }
                }
            });
            return null;
        }
    }

    /**
     * Replaces broadcast.messages with the stored messages and returns the same object at once; a
     * server request for this broadcast's messages follows. On code 2000 the messages are stored
     * and re-read for onDbChanged, which receives a new response object, so broadcast.messages
     * itself is not refreshed.
     */
    public static Broadcast getMessageForBroadcast(final Activity activity, final Broadcast broadcast, final SpiceManager spiceManager, final OnBroadcastMessageDBChanged onDbChanged) {
        broadcast.messages = new ArrayList<>();
        broadcast.messages.addAll(getBroadcastMessageFromDb(activity, broadcast));
        BroadcastSpice.GetMessageForBroadcast spice = new BroadcastSpice.GetMessageForBroadcast(String.valueOf(broadcast.id));
        spiceManager.execute(spice, new CustomSpiceListener<GetBroadcastMessagesResponse>() {
            @Override
            public void onRequestFailure(SpiceException arg0) {
                super.onRequestFailure(arg0);
                Utils.onFailedUniversal(null, activity);
            }

            @Override
            public void onRequestSuccess(GetBroadcastMessagesResponse arg0) {
                super.onRequestSuccess(arg0);
                if (arg0.getCode() == 2000) {
                    HandleNewBroadcastMessageData handleNewData = new HandleNewBroadcastMessageData(activity, arg0.messages, broadcast, onDbChanged);
                    spiceManager.execute(handleNewData, null);
                } else {
                    String message = activity.getString(R.string.e_something_went_wrong);
                    Utils.onFailedUniversal(message, activity, arg0.getCode(), false);
                }
            }
        });

        return broadcast;
    }

    /**
     * Returns all stored messages with this broadcast id in query order, without sorting; the list
     * is empty for a non-BaseActivity.
     */
    private static List<com.callabex.world.chat.models.Message> getBroadcastMessageFromDb(Activity activity, Broadcast broadcast) {
        List<com.callabex.world.chat.models.Message> list;
        if (activity instanceof BaseActivity) {
            MessageDao messageDao = ((BaseActivity) activity).getDaoSession().getMessageDao();
            List<com.callabex.world.chat.models.greendao.Message> listOfMessage = messageDao.queryBuilder().where(MessageDao.Properties.Broadcast_id.eq(broadcast.id)).build().list();
            list = DaoUtils.converDaoMessagesToMessagesModel(listOfMessage);
        } else {
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * For each server message, first inserts or updates its user. If a contact has the user's id
     * as its phone id, that contact gets its image, thumbnail and status updated, and its server
     * id too when user_id_numeric is non-zero; the contact's own id then becomes the message's
     * contact id. Otherwise the user id is used, and a message with no user gets 0. Finally the
     * message row with the same id is rebuilt and saved.
     */
    private static void handleNewBroadcastMessagesData(Activity activity, List<com.callabex.world.chat.models.Message> messages) {
        if (activity instanceof BaseActivity) {
            UserDao userDao = ((BaseActivity) activity).getDaoSession().getUserDao();
            MessageDao messageDao = ((BaseActivity) activity).getDaoSession().getMessageDao();
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            for (com.callabex.world.chat.models.Message message : messages) {
                // The contact id stays 0 for a message that carries no user.
                Long finalContactModelId = 0L;
                if (message.user != null) {
                    if (userDao.queryBuilder().where(UserDao.Properties.Id.eq(message.user.getId())).count() > 0) {
                        User finalUserModel = userDao.queryBuilder().where(UserDao.Properties.Id.eq(message.user.getId())).unique();
                        finalUserModel = DaoUtils.convertUserModelToUserDao(finalUserModel, message.user);
                        userDao.update(finalUserModel);
                    } else {
                        User finalUserModel = DaoUtils.convertUserModelToUserDao(null, message.user);
                        userDao.insert(finalUserModel);
                    }
                    finalContactModelId = message.user.getId();

                    if (contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(message.user.getId())).count() > 0) {
                        Contact contact = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(message.user.getId())).unique();
                        if (message.user.user_id_numeric != 0) {
                            contact.setServer_id(message.user.user_id_numeric);
                        }
                        contact = DaoUtils.addFromUserToContact(contact, message.user.image, message.user.image_thumb, message.user.status);
                        // The contact's local id overrides the user id set above, so the message
                        // points at the contact row.
                        finalContactModelId =  contact.getId();
                        contactDao.insertOrReplace(contact);
                    }

                }
                // Broadcast messages are stored under chat id 0, which Long.valueOf turns into 0L.
                String chatId = "0";
                // This is null for a message not yet stored, and in that case the converter
                // receives null as its base.
                com.callabex.world.chat.models.greendao.Message finalMessageModel = messageDao.queryBuilder().where(MessageDao.Properties.Id.eq(message.id)).unique();
                finalMessageModel = DaoUtils.convertMessageModelToMessageDao(finalMessageModel, message, Long.valueOf(chatId), finalContactModelId);
                // Each message stored through this path is marked as the user's own.
                finalMessageModel.setIsMe(true);
                messageDao.insertOrReplace(finalMessageModel);
            }
        }
    }

    /**
     * Background spice request that stores one broadcast's server messages and then reports what
     * the database holds for that broadcast. It returns no data; results reach callers only
     * through the listener, on the UI thread.
     */
    public static class HandleNewBroadcastMessageData extends CustomSpiceRequest<Void> {

        private List<com.callabex.world.chat.models.Message> messages;
        private Broadcast broadcast;
        private Activity activity;
        private OnBroadcastMessageDBChanged onDBChangeListener;

        public HandleNewBroadcastMessageData(Activity activity, List<com.callabex.world.chat.models.Message> items, Broadcast broadcast, OnBroadcastMessageDBChanged onDBChangeListener) {
            super(Void.class);
            this.activity = activity;
            this.messages = items;
            this.onDBChangeListener = onDBChangeListener;
            this.broadcast = broadcast;
        }

        @Override
        public Void loadDataFromNetwork() throws Exception {
            handleNewBroadcastMessagesData(activity, messages);
            // The listener receives every stored message for the broadcast, including ones not
            // present in this server response.
            final GetBroadcastMessagesResponse finalResult = new GetBroadcastMessagesResponse();
            finalResult.messages = getBroadcastMessageFromDb(activity, broadcast);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onDBChangeListener != null) {
                        onDBChangeListener.onBroadcastMessageDBChanged(finalResult);
                    }
                }
            });
            return null;
        }
    }

}
