/*
 * Keeps the local greenDAO contact table in step with the device address book and with the
 * favorites and blocked users the server reports. Methods that return a list read it from the DB
 * at call time. Where a server call is made through the SpiceManager, a reply with code 2000 is
 * applied by a HandleNewData or HandleNewDataBlocked request, which writes the DB and then posts a
 * fresh list to OnContactDBChanged on the UI thread. Favorites are matched to rows by searching
 * the comma-separated Phone_ids column, and a number that belongs to a row already marked favorite
 * gets its own copied double row. All DAOs come from the Activity as a BaseActivity: some methods
 * skip their work for any other Activity, while others cast it directly.
 */
package com.callabex.world.chat.caching;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.api.robospice.ContactSpice;
import com.callabex.world.chat.api.robospice.UserSpice;
import com.callabex.world.chat.caching.utils.DaoUtils;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.BlockedUsers;
import com.callabex.world.chat.models.SyncFavoritesModel;
import com.callabex.world.chat.models.greendao.Chat;
import com.callabex.world.chat.models.greendao.ChatDao;
import com.callabex.world.chat.models.greendao.Contact;
import com.callabex.world.chat.models.greendao.ContactDao;
import com.callabex.world.chat.models.greendao.Message;
import com.callabex.world.chat.models.greendao.MessageDao;
import com.callabex.world.chat.models.greendao.User;
import com.callabex.world.chat.models.greendao.UserDao;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;
import com.callabex.world.chat.utils.Helper;
import com.callabex.world.chat.utils.Utils;
import com.callabex.world.contacts.ContactFromAddressBook;
import com.callabex.world.contacts.ContactFromServer;

import java.util.ArrayList;
import java.util.List;

public class ContactCaching {

    /**
     * Receives a freshly read contact list after a background request has written server data to
     * the DB; both request classes call it through runOnUiThread, and only when a listener was
     * given.
     */
    public interface OnContactDBChanged {
        void onContactDBChanged(List<ContactFromAddressBook> data);
    }

    public interface OnContactNetworkResult {
        void onContactNetworkResult();
    }

    /**
     * Replaces every stored contact with data, then sends all their phone ids to the server as one
     * comma-joined string. The returned list is read before the server answers, so it holds the
     * new address book rows without the favorites from this sync; the listener gets the merged
     * list later. The reply is applied with isRefresh false, so handleNewData rather than
     * refreshData merges the favorites.
     */
    public static List sycroniseData(final Activity activity, final SpiceManager spiceManager, List<ContactFromAddressBook> data, final boolean justFavorites, final OnContactDBChanged onDbChanged) {
        // Must run before getDBData below, so that the read sees the new rows; row ids restart at
        // 1 here.
        saveNewDataWithDeleteAll(activity, data);
        StringBuilder phoneTemp = new StringBuilder();
        List<String> phonesIds = new ArrayList<>();
        for (ContactFromAddressBook item : data) {
            for (String phoneId : item.phonesIds) {
                phonesIds.add(phoneId);
                phoneTemp.append(phoneId).append(",");
            }
        }
        // A trailing comma is appended after each id and the last character is cut off, so ids 12
        // and 34 give "12,34"; with no phone ids at all the empty string is sent.
        String phoneTempStr = "";
        if (phoneTemp.length() > 0) {
            phoneTempStr = phoneTemp.substring(0, phoneTemp.length() - 1);
        }
        Log.d("LOG","ARRAY: "+phonesIds);
        Log.w("LOG","STRING: "+phoneTempStr);

        final List list = getDBData(activity, justFavorites, false, false);
        ContactSpice.SycroniseContact syncContacts = new ContactSpice.SycroniseContact(phoneTempStr);
        spiceManager.execute(syncContacts, new CustomSpiceListener<SyncFavoritesModel>() {
            public void onRequestSuccess(SyncFavoritesModel result) {
                super.onRequestSuccess(result);
                String message = activity.getResources().getString(R.string.e_something_went_wrong);
                // Only code 2000 counts as success. Any other code, or a null body, goes to
                // Utils.onFailedUniversal with the server's message if it has one, otherwise the
                // generic string, and code 0 for a null body.
                if (result != null && result.getCode() == 2000) {
                    HandleNewData handleNewData = new HandleNewData(activity, result.favorites, result.blocked_users, justFavorites, false, false, onDbChanged);
                    // No listener is given because the request returns Void; the UI is updated
                    // through onDbChanged from inside the request.
                    spiceManager.execute(handleNewData, null);
                } else {
                    if (result != null && !TextUtils.isEmpty(result.getMessage()))
                        message = result.getMessage();
                    Utils.onFailedUniversal(message, activity, result != null ? result.getCode() : 0, false);
                }
            }

            public void onRequestFailure(SpiceException arg0) {
                super.onRequestFailure(arg0);
                // A transport failure passes no message and code 0 to onFailedUniversal.
                Utils.onFailedUniversal(null, activity, 0, false);
            }
        });
        return list;
    }

    /**
     * Reads only from the DB; no request is sent. See getDBData for how the flags interact.
     */
    public static List getData(final Activity activity, final SpiceManager spiceManager, final boolean justFavorites, boolean withoutFavorites, boolean withoutDoubles) {
        return getData(activity, spiceManager, justFavorites, withoutFavorites, withoutDoubles, false);
    }

    /**
     * hasEmail further limits the rows to those whose Emails value is not empty.
     */
    public static List getData(final Activity activity, final SpiceManager spiceManager, final boolean justFavorites, boolean withoutFavorites, boolean withoutDoubles, boolean hasEmail) {
        return getDBData(activity, justFavorites, withoutFavorites, withoutDoubles, hasEmail);
    }

    /**
     * Returns stored contacts at once without rewriting the table, then sends the phone ids of
     * every stored contact to the server and merges the reply with isRefresh true. withChat
     * selects favorites with their chats attached, both for the immediate list and for the one
     * posted later, and then justFavorites has no effect.
     */
    public static List getDataWithRefresh(final Activity activity, final SpiceManager spiceManager, final boolean justFavorites,
                                          final boolean withChat, final OnContactDBChanged onDBChangeListener) {
        List<ContactFromAddressBook> listToretrurn = new ArrayList<>();
        if (withChat) {
            listToretrurn = getDBFavoritesWithChatData(activity);
        } else {
            listToretrurn = getDBData(activity, justFavorites,false,false);
        }
        // Always unfiltered, so the server gets every stored number even when only favorites are
        // returned.
        List<ContactFromAddressBook> listForSend = getDBData(activity, false,false,false);
        List<String> phonesIds = new ArrayList<>();
        StringBuilder phoneTemp = new StringBuilder();
        for (ContactFromAddressBook item : listForSend) {
            for (String phoneId : item.phonesIds) {
                phonesIds.add(phoneId);
                phoneTemp.append(phoneId).append(",");
            }
        }

        String phoneTempStr = "";
        if (phoneTemp.length() > 0) {
            phoneTempStr = phoneTemp.substring(0, phoneTemp.length() - 1);
        }
        ContactSpice.SycroniseContact syncContacts = new ContactSpice.SycroniseContact(phoneTempStr);
        spiceManager.execute(syncContacts, new CustomSpiceListener<SyncFavoritesModel>() {
            public void onRequestSuccess(SyncFavoritesModel result) {
                super.onRequestSuccess(result);
                String message = activity.getResources().getString(R.string.e_something_went_wrong);
                if (result != null && result.getCode() == 2000) {
                    // isRefresh true routes the favorites through refreshData, which does not add
                    // a second double row for a number that already has one.
                    HandleNewData handleNewData = new HandleNewData(activity, result.favorites, result.blocked_users, justFavorites, withChat, true, onDBChangeListener);
                    spiceManager.execute(handleNewData, null);
                } else {
                    if (result != null && !TextUtils.isEmpty(result.getMessage()))
                        message = result.getMessage();
                    Utils.onFailedUniversal(message, activity, result != null ? result.getCode() : 0, false);
                }
            }

            public void onRequestFailure(SpiceException arg0) {
                super.onRequestFailure(arg0);
                Utils.onFailedUniversal(null, activity, 0, false);
            }
        });

        return listToretrurn;
    }

    /**
     * Background step run by the SpiceManager after a successful sync reply: it writes favorites
     * and blocked flags into the DB, rereads the list the caller shows, and posts it to the
     * listener on the UI thread. It returns null because nothing is delivered through the spice
     * listener.
     */
    public static class HandleNewData extends CustomSpiceRequest<Void> {

        /**
         * Iterated without a null check by handleNewData and refreshData, so the reply must carry
         * this list.
         */
        private List<ContactFromServer> favorites;
        /**
         * May be null; the blocked pass is then skipped.
         */
        private List<ContactFromServer> blockedUser;
        private Activity activity;
        private boolean justFavorites;
        /**
         * Chooses refreshData when true and handleNewData when false.
         */
        private boolean isRefresh = false;
        /**
         * When true, the posted list comes from getDBFavoritesWithChatData and justFavorites is
         * not used.
         */
        private boolean withChat = false;
        private OnContactDBChanged onDBChangeListener;

        public HandleNewData(Activity activity, List<ContactFromServer> favorites, List<ContactFromServer> blockedUser, boolean justFavorites, boolean withChat, boolean isRefresh, OnContactDBChanged onDBChangeListener) {
            super(Void.class);
            this.activity = activity;
            this.favorites = favorites;
            this.blockedUser = blockedUser;
            this.justFavorites = justFavorites;
            this.isRefresh = isRefresh;
            this.withChat = withChat;
            this.onDBChangeListener = onDBChangeListener;
        }

        @Override
        public Void loadDataFromNetwork() throws Exception {
            // Favorites are written before blocked flags, and both before the reread, so the
            // posted list reflects both.
            if (isRefresh) {
                refreshData(activity, favorites);
            } else {
                handleNewData(this.activity, this.favorites);
            }
            // Flags are only ever set, so a reply without blocked users leaves the existing flags
            // as they are.
            if(blockedUser != null) {
                checkForBlockedUser(this.activity, this.blockedUser);
            }
            if (withChat) {
                // The list is read on this background thread; only the listener call is moved to
                // the UI thread.
                final List<ContactFromAddressBook> finalResult = getDBFavoritesWithChatData(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onDBChangeListener != null) {
                            onDBChangeListener.onContactDBChanged(finalResult);
                        }
                    }
                });
            } else {
                final List<ContactFromAddressBook> finalResult = getDBData(activity, justFavorites, false, false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onDBChangeListener != null) {
                            onDBChangeListener.onContactDBChanged(finalResult);
                        }
                    }
                });
            }
            return null;
        }
    }

    /**
     * Sets is_blocked on every contact whose Phone_id equals a blocked user's id; only when no
     * contact has that id does it fall back to the User row with the same id. Flags are never
     * cleared here, so someone no longer blocked on the server stays blocked locally.
     */
    private static void checkForBlockedUser(Activity activity, List<ContactFromServer> blockedUser) {
        Log.d("LOG", "CHECK FOR BLOCK USER");
        ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
        UserDao userDao = ((BaseActivity) activity).getDaoSession().getUserDao();
        for(ContactFromServer item : blockedUser){
            List<Contact> contactDb = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(item.getId())).build().list();
            if(contactDb != null && contactDb.size() > 0) {
                for(Contact itemContact : contactDb){
                    itemContact.setIs_blocked(true);
                    contactDao.update(itemContact);
                }
            }else{
                // unique() returns null when no User row has this id, and that case is skipped.
                User userDb = userDao.queryBuilder().where(UserDao.Properties.Id.eq(item.getId())).limit(1).unique();
                if(userDb != null){
                    userDb.setIsBlocked(true);
                    userDao.update(userDb);
                }
            }
        }
    }

    /**
     * Marks each stored contact that carries a server favorite's number as favorite. A row that is
     * already favorite is kept, and a copied double row is added for the new number. New ids
     * continue past the highest stored id, so these inserts do not replace an existing row.
     */
    private static void handleNewData(Activity activity, List<ContactFromServer> favorites) {
        ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
        Contact lastContact = contactDao.queryBuilder().orderDesc(ContactDao.Properties.Id).limit(1).unique();
        // Example: a highest stored id of 57 gives 58 to the first double and 59 to the next; an
        // empty table starts at 1.
        long id = lastContact == null ? 1 : lastContact.getId() + 1;
        List<Contact> newList = new ArrayList<>();
        for (ContactFromServer item : favorites) {
            // The four conditions match item.id as a whole element of the comma-separated
            // Phone_ids: alone, first, last or in the middle. For id 34, "34", "34,56", "12,34"
            // and "12,34,56" match, while "134,56" does not.
            List<Contact> list = contactDao.queryBuilder().whereOr(ContactDao.Properties.Phone_ids.eq(item.id), ContactDao.Properties.Phone_ids.like(item.id + ",%"),
                    ContactDao.Properties.Phone_ids.like("%," + item.id), ContactDao.Properties.Phone_ids.like("%," + item.id + ",%")).build().list();
            for (Contact item2 : list) {
                // Example: a row with Phone_ids "12,34" and favorites 12 then 34. The first pass
                // makes it favorite with Phone_id 12; the second pass finds it already favorite
                // and adds a double with Phone_id 34.
                if (item2.getIs_favorite()) {
                    // Already a favorite under another number: add a separate double contact for this number
                    Contact newContact = DaoUtils.copyDaoContactWithNewId(item2, id);
                    newContact.setPhone_id(String.valueOf(item.id));
                    newContact.setServer_id(item.id_numeric);
                    newContact.setImage(item.image);
                    newContact.setImage_thumb(item.image_thumb);
                    newContact.setJust_favorite_double_contact(true);
                    newContact.setPhones("+" + item.id);
                    // The double's Phone_ids is only this one number, so searches for the
                    // original's other numbers do not find it.
                    newContact.setPhone_ids(String.valueOf(item.id));
                    contactDao.insertOrReplace(newContact);
                    id++;
                } else {
                    // First match for this row: it becomes favorite and takes the server's id,
                    // numeric id and images.
                    item2.setIs_favorite(true);
                    item2.setPhone_id(String.valueOf(item.id));
                    item2.setImage(item.image);
                    item2.setImage_thumb(item.image_thumb);
                    item2.setServer_id(item.id_numeric);
                    contactDao.insertOrReplace(item2);
                }
            }
            newList.addAll(list);
        }

    }

    /**
     * Uses the same matching as handleNewData, but on a table that may already hold favorites and
     * doubles from earlier runs. A row that is already favorite under this exact number only gets
     * new images. A double is added only if no favorite row has this number as its Phone_id. Rows
     * not yet favorite are promoted as in handleNewData.
     */
    private static void refreshData(Activity activity, List<ContactFromServer> favorites) {
        ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
        Contact lastContact = contactDao.queryBuilder().orderDesc(ContactDao.Properties.Id).limit(1).unique();
        long id = lastContact == null ? 1 : lastContact.getId() + 1;

        for (ContactFromServer item : favorites) {
            List<Contact> list = contactDao.queryBuilder().whereOr(ContactDao.Properties.Phone_ids.eq(item.id), ContactDao.Properties.Phone_ids.like(item.id + ",%"),
                    ContactDao.Properties.Phone_ids.like("%," + item.id), ContactDao.Properties.Phone_ids.like("%," + item.id + ",%")).build().list();
            for (Contact item2 : list) {
                // First case: the row is favorite and already tied to this server number, so only
                // the images are refreshed.
                if (!item2.getPhone_id().equals("") && item2.getIs_favorite() && item2.getPhone_id().equals(String.valueOf(item.id))) {
                    Log.d("LOG", "ALLREADY FAVORITE");
                    item2.setImage(item.image);
                    item2.setImage_thumb(item.image_thumb);
                    contactDao.update(item2);
                } else if (item2.getIs_favorite()) {
                    Log.d("LOG", "ADDING NEW CONTACT");
                    // A double made for this number in an earlier refresh has Phone_id equal to
                    // item.id and is favorite, so this check finds it and no second copy is
                    // inserted.
                    Contact checkContact = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(item.id)).limit(1).unique();
                    if (checkContact != null && checkContact.getIs_favorite()) {
                        Log.d("LOG", "CHECK CONTACT TRUE");
                    } else {
                        Contact newContact = DaoUtils.copyDaoContactWithNewId(item2, id);
                        newContact.setPhone_id(String.valueOf(item.id));
                        newContact.setServer_id(item.id_numeric);
                        newContact.setImage(item.image);
                        // The copy does not take over the original's chat, so chat_id is cleared.
                        newContact.setChat_id(null);
                        newContact.setImage_thumb(item.image_thumb);
                        newContact.setJust_favorite_double_contact(true);
                        newContact.setPhones("+" + item.id);
                        newContact.setPhone_ids(String.valueOf(item.id));
                        contactDao.insertOrReplace(newContact);
                        id++;
                    }
                } else {
                    // Third case: the row is not yet favorite and is promoted the same way as in
                    // handleNewData.
                    Log.d("LOG", "UPDATING OLD CONTACT");
                    item2.setIs_favorite(true);
                    item2.setPhone_id(String.valueOf(item.id));
                    item2.setServer_id(item.id_numeric);
                    item2.setImage(item.image);
                    item2.setImage_thumb(item.image_thumb);
                    contactDao.insertOrReplace(item2);
                }
            }
        }
    }



    /**
     * Rebuilds the contact table from the address book. It deletes every row, then inserts one row
     * per entry with ids 1, 2, 3 in list order. Every earlier row is removed, including double
     * rows added from server favorites. Does nothing for an Activity that is not a BaseActivity.
     */
    private static void saveNewDataWithDeleteAll(Activity activity, List<ContactFromAddressBook> data) {
        long id = 1;
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            contactDao.deleteAll();
            for (ContactFromAddressBook item : data) {
                Contact contactDaoModel = DaoUtils.convertContactToDaoContact(null, item);
                contactDaoModel.setId(id);
                contactDao.insert(contactDaoModel);
                id++;
            }
        }
    }

    /**
     * Same query with hasEmail false.
     */
    private static List<ContactFromAddressBook> getDBData(Activity activity, boolean justFavorites, boolean withoutFavorites, boolean withoutDoubles) {
        return getDBData(activity, justFavorites, withoutFavorites, withoutDoubles, false);
    }

    /**
     * Only one filter branch is applied, tested in this order: justFavorites, withoutFavorites,
     * hasEmail, withoutDoubles, then none. hasEmail combines with the first two, but
     * withoutDoubles is ignored when any earlier flag is set. For example, justFavorites false,
     * withoutFavorites false, hasEmail true and withoutDoubles true returns the rows with emails,
     * double rows included. Every branch drops the row whose Phone_id is the current user's id and
     * sorts by name ascending.
     */
    private static List<ContactFromAddressBook> getDBData(Activity activity, boolean justFavorites, boolean withoutFavorites, boolean withoutDoubles, boolean hasEmail) {
        List<Contact> list = new ArrayList<>();
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            if (justFavorites) {
                if (hasEmail) {
                    list = contactDao.queryBuilder()
                            .where(ContactDao.Properties.Is_favorite.eq(true), ContactDao.Properties.Emails.notEq(""), ContactDao.Properties.Phone_id.notEq(Helper.getUserId()))
                            .orderAsc(ContactDao.Properties.Name).build().list();
                } else {
                    list = contactDao.queryBuilder()
                            .where(ContactDao.Properties.Is_favorite.eq(true), ContactDao.Properties.Phone_id.notEq(Helper.getUserId()))
                            .orderAsc(ContactDao.Properties.Name).build().list();
                }
            } else if (withoutFavorites) {
                if (hasEmail) {
                    list = contactDao.queryBuilder()
                            .where(ContactDao.Properties.Is_favorite.eq(false), ContactDao.Properties.Emails.notEq(""), ContactDao.Properties.Phone_id.notEq(Helper.getUserId()))
                            .orderAsc(ContactDao.Properties.Name).build().list();
                } else {
                    list = contactDao.queryBuilder()
                            .where(ContactDao.Properties.Is_favorite.eq(false), ContactDao.Properties.Phone_id.notEq(Helper.getUserId()))
                            .orderAsc(ContactDao.Properties.Name).build().list();
                }
            } else if (hasEmail) {
                list = contactDao.queryBuilder()
                        .where(ContactDao.Properties.Emails.notEq(""), ContactDao.Properties.Phone_id.notEq(Helper.getUserId()))
                        .orderAsc(ContactDao.Properties.Name).build().list();
            } else if (withoutDoubles) {
                list = contactDao.queryBuilder()
                        .where(ContactDao.Properties.Just_favorite_double_contact.eq(false), ContactDao.Properties.Phone_id.notEq(Helper.getUserId()))
                        .orderAsc(ContactDao.Properties.Name).build().list();
            } else {
                list = contactDao.queryBuilder()
                        .where(ContactDao.Properties.Phone_id.notEq(Helper.getUserId()))
                        .orderAsc(ContactDao.Properties.Name).build().list();
            }
        }
        return DaoUtils.convertDaoContactsToContacts(list);
    }

    /**
     * Returns favorite contacts, except the current user, sorted by name, each with its chat
     * attached when it has one. For each chat, the newest 30 messages by id and the id of the
     * newest stored message are loaded. Several queries run per favorite contact, so the cost
     * grows with their number.
     */
    private static List<ContactFromAddressBook> getDBFavoritesWithChatData(Activity activity) {
        List<ContactFromAddressBook> list = new ArrayList<>();
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            ChatDao chatDao = ((BaseActivity) activity).getDaoSession().getChatDao();
            List<Contact> listDao = contactDao.queryBuilder()
                    .where(ContactDao.Properties.Is_favorite.eq(true), ContactDao.Properties.Phone_id.notEq(Helper.getUserId()))
                    .orderAsc(ContactDao.Properties.Name).build().list();
            for (Contact item : listDao) {
                ContactFromAddressBook contactReal = DaoUtils.convertDaoContactToContact(item);
                // Contacts without a chat_id skip the lookup and are added without chat data.
                if(item.getChat_id() != null && item.getId() > 0) {
                    Chat chatDaoModel = chatDao.queryBuilder().where(ChatDao.Properties.Id.eq(item.getChat_id())).limit(1).unique();
                    if (chatDaoModel != null) {
                        // Empties the chat entity's cached message list before conversion; the
                        // model's messages are then set only from the limited query below.
                        chatDaoModel.getMessageList().clear();
                        contactReal.chat = DaoUtils.convertDaoChatToChatModel(chatDaoModel);
                        // orderDesc with limit 30 keeps the 30 highest ids, so the list runs from
                        // newest to oldest.
                        List<Message> tempMess = ((BaseActivity) activity).getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Chat_id.eq(item.getChat_id())).limit(30).orderDesc(MessageDao.Properties.Id).build().list();
                        contactReal.chat.messages = DaoUtils.converDaoMessagesToMessagesModel(tempMess);
                        // This takes the highest message id stored for the chat: the newest stored message.
                        Message lastMessageStoredInDatabase = ((BaseActivity) activity).getDaoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Chat_id.eq(item.getChat_id())).orderDesc(MessageDao.Properties.Id).limit(1).unique();
                        if (lastMessageStoredInDatabase != null)
                            contactReal.chat.lastMessageIdStoredInDatabase = lastMessageStoredInDatabase.getId();
                        // Seen-by handling runs only when the chat carries a non-empty seen_by
                        // value.
                        if(contactReal.chat!=null   && !TextUtils.isEmpty(contactReal.chat.seen_by)){
                            LobbyCaching.handleSeenBy(contactReal.chat, ((BaseActivity) activity).getDaoSession());
                        }
                    }
                }
                list.add(contactReal);
            }
        }
        return list;
    }

    /**
     * All rows with is_blocked set, sorted by name; unlike getDBData, it does not drop the current
     * user's row.
     */
    private static List<ContactFromAddressBook> getDBBlockedData(Activity activity) {
        List<Contact> list = new ArrayList<>();
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            list = contactDao.queryBuilder().where(ContactDao.Properties.Is_blocked.eq(true))
                    .orderAsc(ContactDao.Properties.Name).build().list();
        }
        return DaoUtils.convertDaoContactsToContacts(list);
    }

    /**
     * Links the contact whose primary key is contactId (the row id, not its Phone_id) to chatId
     * and returns the updated row as a model. For an Activity that is not a BaseActivity, nothing
     * is written and an empty ContactFromAddressBook is returned.
     */
    public static ContactFromAddressBook updateContactChatId(Activity activity, long chatId, long contactId) {
        ContactFromAddressBook contact = new ContactFromAddressBook();
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            Contact contactFromDao = contactDao.queryBuilder().where(ContactDao.Properties.Id.eq(contactId)).build().unique();
            contactFromDao.setChat_id(chatId);
            contactDao.update(contactFromDao);
            contact = DaoUtils.convertDaoContactToContact(contactFromDao);
        }
        return contact;
    }

    /**
     * Merges the given address book into the stored contacts without the delete-all of
     * sycroniseData, then returns the stored favorites. No server request is sent. Kept rows keep
     * their favorite and blocked flags, except where refreshLocalContacts drops a favorite link.
     */
    public static List refreshLocal(final Activity activity, final SpiceManager spiceManager, final List<ContactFromAddressBook> dataToSave, final OnContactDBChanged onDBChangeListener) {
        refreshLocalContacts(activity, dataToSave);
        boolean justFavorites = true;
        boolean withoutFavorites = false;
        boolean withoutDouble = false;
        return getDBData(activity, justFavorites, withoutFavorites, withoutDouble);
    }

    /**
     * Syncs the table with the address book by Contact_id. Existing rows are updated where phones,
     * name or emails differ. Unknown contacts are inserted with ids after the highest stored id.
     * Rows whose Contact_id is not in data are deleted, so an empty data list leaves no rows at
     * all. Every row sharing a Contact_id gets the same updates.
     */
    private static void refreshLocalContacts(Activity activity, List<ContactFromAddressBook> data) {
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            Contact lastContact = contactDao.queryBuilder().orderDesc(ContactDao.Properties.Id).limit(1).unique();
            long id = lastContact == null ? 1 : lastContact.getId() + 1;
            for (ContactFromAddressBook item : data) {
                if (contactDao.queryBuilder().where(ContactDao.Properties.Contact_id.eq(item.contactId)).count() > 0) {
                    List<Contact> contacts = contactDao.queryBuilder().where(ContactDao.Properties.Contact_id.eq(item.contactId)).build().list();
                    for (Contact itemContact : contacts) {
                        boolean toUpdate = false;
                        Log.w("LOG", "<=================>");
                        if (itemContact.getPhones().equals(item.getPhonesAsString())) {
                            Log.d("LOG", "SAME PHONES");
                        } else {
                            Log.e("LOG", "DIFF PHONES");
                            itemContact.setPhones(item.getPhonesAsString());
                            // If the number this row was linked to is no longer among the
                            // contact's phone ids, the favorite link is dropped: favorite off,
                            // Phone_id empty, chat_id 0. If the number is still there, only
                            // Phone_ids is refreshed, so the favorite and its chat stay.
                            if (!item.phonesIds.contains(itemContact.getPhone_id())) {
                                Log.e("LOG", "NEW PHONE ID");
                                itemContact.setIs_favorite(false);
                                itemContact.setPhone_id("");
                                itemContact.setPhone_ids(item.getPhonesIdsAsString());
                                itemContact.setChat_id(0L);
                            } else {
                                Log.w("LOG", "OLD PHONES IDS: " + itemContact.getPhone_ids());
                                itemContact.setPhone_ids(item.getPhonesIdsAsString());
                                Log.w("LOG", "NEW PHONES IDS: " + itemContact.getPhone_ids());
                            }
                            toUpdate = true;
                        }
                        if (itemContact.getName().equals(item.name)) {
                            Log.d("LOG", "SAME NAME");
                        } else {
                            Log.e("LOG", "DIFF NAME");
                            itemContact.setName(item.name);
                            toUpdate = true;
                        }

                        if (itemContact.getEmails().equals(item.getEmailsAsString())) {
                            Log.d("LOG", "SAME EMAILS");
                        } else {
                            Log.e("LOG", "DIFF EMAILS");
                            itemContact.setEmails(item.getEmailsAsString());
                            toUpdate = true;
                        }
                        Log.i("LOG", itemContact.getName() + " : " + item.name);
                        // Only rows with a changed phone, name or emails value are written back.
                        if (toUpdate)
                            contactDao.update(itemContact);
                        Log.v("LOG", "<=================>");
                    }
                } else {
                    Contact contactDaoModel = DaoUtils.convertContactToDaoContact(null, item);
                    contactDaoModel.setId(id);
                    contactDao.insert(contactDaoModel);
                    id++;
                }
            }

            // Remove stored contacts that are no longer in the address book
            List<String> allIds = new ArrayList<>();

            for (ContactFromAddressBook item : data) {
                allIds.add(item.contactId);
            }

            // Example: data with contact ids "1" and "2" causes a stored row with Contact_id 3 to
            // be deleted; String.valueOf turns the stored value into a String to compare with
            // allIds.
            List<Contact> contactList = contactDao.queryBuilder().build().list();
            for (Contact item : contactList) {
                if (!allIds.contains(String.valueOf(item.getContact_id()))) {
                    contactDao.delete(item);
                }
            }
        }
    }

    /**
     * Sets is_blocked on every row whose Phone_id equals contactId, which includes a double row
     * made for that number. Returns 1 in every case, even when no row matched or the Activity is
     * not a BaseActivity.
     */
    public static Integer blockContact(Activity activity, long contactId) {
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            List<Contact> contacts = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(contactId)).build().list();
            for (Contact item : contacts) {
                item.setIs_blocked(true);
                contactDao.update(item);
            }
        }
        return 1;
    }

    /**
     * Works like blockContact for a comma-separated list of Phone_id values, with one query per
     * entry. Entries are not trimmed, so "12, 34" looks up "12" and " 34".
     */
    public static Integer blockMoreContact(Activity activity, String contactsId) {
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            String[] ids = contactsId.split(",");
            for(String item : ids){
                List<Contact> contacts = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(item)).build().list();
                for (Contact item2 : contacts) {
                    item2.setIs_blocked(true);
                    contactDao.update(item2);
                }
            }
        }
        return 1;
    }

    /**
     * Inverse of blockContact: clears is_blocked on every row with this Phone_id, and also returns
     * 1 unconditionally.
     */
    public static Integer unBlockContact(Activity activity, long contactId) {
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            List<Contact> contacts = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(contactId)).build().list();
            for (Contact item : contacts) {
                item.setIs_blocked(false);
                contactDao.update(item);
            }
        }
        return 1;
    }

    /**
     * Inverse of blockMoreContact, with the same comma splitting and no trimming.
     */
    public static Integer unBlockMoreContact(Activity activity, String contactsId) {
        if (activity instanceof BaseActivity) {
            ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
            String[] ids = contactsId.split(",");
            for(String item : ids){
                List<Contact> contacts = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(item)).build().list();
                for (Contact item2 : contacts) {
                    item2.setIs_blocked(false);
                    contactDao.update(item2);
                }
            }
        }
        return 1;
    }

    /**
     * Returns the locally blocked contacts at once and asks the server for its blocked list. On
     * code 2000, HandleNewDataBlocked flags those users and posts a merged list to onDbChanged.
     * Other codes and transport failures go to Utils.onFailedUniversal, as in sycroniseData.
     */
    public static List getBlockedContact(final Activity activity, final SpiceManager spiceManager, final OnContactDBChanged onDbChanged) {
        List<ContactFromAddressBook> list = getDBBlockedData(activity);
        UserSpice.GetBlockedContact spice = new UserSpice.GetBlockedContact();
        spiceManager.execute(spice, new CustomSpiceListener<BlockedUsers>() {
            public void onRequestSuccess(BlockedUsers result) {
                super.onRequestSuccess(result);
                String message = activity.getResources().getString(R.string.e_something_went_wrong);
                if (result != null && result.getCode() == 2000) {
                    HandleNewDataBlocked handleNewData = new HandleNewDataBlocked(activity, result.blocked_users, onDbChanged);
                    spiceManager.execute(handleNewData, null);
                } else {
                    if (result != null && !TextUtils.isEmpty(result.getMessage()))
                        message = result.getMessage();
                    Utils.onFailedUniversal(message, activity, result != null ? result.getCode() : 0, false);
                }
            }

            public void onRequestFailure(SpiceException arg0) {
                super.onRequestFailure(arg0);
                Utils.onFailedUniversal(null, activity, 0, false);
            }
        });
        return list;
    }

    /**
     * Background step for the blocked-users reply. It applies the flags, rereads the blocked
     * contacts, and appends one wrapper for each blocked user that has no contact row, so the
     * listener gets both kinds in one list.
     */
    public static class HandleNewDataBlocked extends CustomSpiceRequest<Void> {

        private List<com.callabex.world.chat.models.User> users;
        private Activity activity;
        private OnContactDBChanged onDBChangeListener;

        public HandleNewDataBlocked(Activity activity, List<com.callabex.world.chat.models.User> users, OnContactDBChanged onDBChangeListener) {
            super(Void.class);
            this.activity = activity;
            this.users = users;
            this.onDBChangeListener = onDBChangeListener;
        }

        @Override
        public Void loadDataFromNetwork() throws Exception {
            List<com.callabex.world.chat.models.User> userNotContact = handleNewDataBlocked(this.activity, this.users);
            // Read after handleNewDataBlocked so that newly flagged contacts are included; the
            // wrappers follow the name-sorted contacts.
            final List<ContactFromAddressBook> finalResult = getDBBlockedData(activity);
            for(com.callabex.world.chat.models.User item : userNotContact){
                // Only the user field is set on this wrapper.
                ContactFromAddressBook contact = new ContactFromAddressBook();
                contact.user = item;
                finalResult.add(contact);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onDBChangeListener != null) {
                        onDBChangeListener.onContactDBChanged(finalResult);
                    }
                }
            });
            return null;
        }
    }

    // Marks blocked users in the DB and returns those that are not in the contacts
    private static List<com.callabex.world.chat.models.User> handleNewDataBlocked(Activity activity, List<com.callabex.world.chat.models.User> users) {
        // A user with no matching contact is returned even when no User row exists for it; if a
        // User row is found, it is flagged too. Contacts that are already blocked are not written
        // again, and no flag is cleared here.
        List<com.callabex.world.chat.models.User> userNotContacts = new ArrayList<>();
        ContactDao contactDao = ((BaseActivity) activity).getDaoSession().getContactDao();
        UserDao userDao = ((BaseActivity) activity).getDaoSession().getUserDao();

        for (com.callabex.world.chat.models.User item : users){
            List<Contact> contacts = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(item.getId())).build().list();
            if(contacts.size() == 0){
                userNotContacts.add(item);
                User userDb = userDao.queryBuilder().where(UserDao.Properties.Id.eq(item.getId())).limit(1).unique();
                if(userDb != null){
                    userDb.setIsBlocked(true);
                    userDao.update(userDb);
                }
            }else {
                for(Contact contact : contacts){
                    if(!contact.getIs_blocked()) {
                        contact.setIs_blocked(true);
                        contactDao.update(contact);
                    }
                }
            }
        }
        return userNotContacts;
    }


}
