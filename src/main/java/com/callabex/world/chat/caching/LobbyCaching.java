package com.callabex.world.chat.caching;

import android.text.TextUtils;

import com.callabex.world.chat.models.Chat;
import com.callabex.world.chat.models.greendao.Contact;
import com.callabex.world.chat.models.greendao.ContactDao;
import com.callabex.world.chat.models.greendao.DaoSession;
import com.callabex.world.chat.models.greendao.User;
import com.callabex.world.chat.models.greendao.UserDao;

/**
 * Local lookups for the chat list (the lobby).
 */
public class LobbyCaching {

    /**
     * Replaces the chat's seen_by, a comma-joined list of user ids, with the names of those users,
     * joined with ", ". A stored contact with that Phone_id gives its name, otherwise a stored user
     * gives first and last name; an id found in neither stays as it is. A null session or an
     * empty seen_by changes nothing.
     */
    public static void handleSeenBy(Chat chat, DaoSession daoSession) {
        if (chat == null || daoSession == null || TextUtils.isEmpty(chat.seen_by)) {
            return;
        }
        ContactDao contactDao = daoSession.getContactDao();
        UserDao userDao = daoSession.getUserDao();
        StringBuilder names = new StringBuilder();
        for (String item : chat.seen_by.split(",")) {
            String id = item.trim();
            if (id.length() == 0) {
                continue;
            }
            String name = id;
            Contact contact = contactDao.queryBuilder().where(ContactDao.Properties.Phone_id.eq(id)).limit(1).unique();
            if (contact != null && !TextUtils.isEmpty(contact.getName())) {
                name = contact.getName();
            } else {
                User user = userDao.queryBuilder().where(UserDao.Properties.Id.eq(id)).limit(1).unique();
                if (user != null) {
                    String fullName = ((user.getFirstname() == null ? "" : user.getFirstname()) + " "
                            + (user.getLastname() == null ? "" : user.getLastname())).trim();
                    if (fullName.length() > 0) {
                        name = fullName;
                    }
                }
            }
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(name);
        }
        chat.seen_by = names.toString();
    }

}
