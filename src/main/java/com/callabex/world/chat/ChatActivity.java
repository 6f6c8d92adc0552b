/*
 * onCreate works out who the other person is, either from a ContactFromAddressBook extra or from
 * the user_id and name extras. findChatId then finds that person's stored chat, showMessages fills
 * the list from the database, and refresh asks the server for newer messages. The refresh spice
 * writes the messages and then calls back, and the callback redraws the list on the UI thread. The
 * shared chatId gates everything: while it is 0 the list stays empty and nothing is requested. A
 * push from this person can then supply the chat id.
 */
package com.callabex.world.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callabex.world.R;
import com.callabex.world.chat.caching.BackgroundChatCaching;
import com.callabex.world.chat.caching.robospice.BackgroundChatDataCacheSpice;
import com.callabex.world.chat.caching.utils.DaoUtils;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.GetBackroundDataResponse;
import com.callabex.world.chat.models.Message;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.models.greendao.Chat;
import com.callabex.world.chat.models.greendao.ChatDao;
import com.callabex.world.chat.models.greendao.MessageDao;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.utils.MessageIdComparator;
import com.callabex.world.contacts.ContactFromAddressBook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat with one person: its stored messages ordered by id, refreshed from the server
 * (BackgroundChatDataCacheSpice.GetData) when the screen opens and when a push for the chat
 * arrives. It sends nothing.
 */
public class ChatActivity extends BaseActivity {

    /**
     * Set only when the screen was opened with contact data; findChatId looks at it first.
     */
    private ContactFromAddressBook contact;
    /**
     * The contact's phoneId or the user_id extra. It is parsed as a number to find the stored chat
     * and is compared with the sender of each push.
     */
    private String userId;
    private String title;
    /**
     * Id of the chat, 0 while no stored chat belongs to this person.
     */
    private long chatId = 0;

    private ArrayAdapter<String> adapter;
    private TextView noItems;

    public static void startWithContactData(Context context, ContactFromAddressBook contact) {
        Intent intent = new Intent(context, ChatActivity.class);
        // Read back with getParcelableExtra in onCreate, where it takes precedence over the
        // user_id extras.
        intent.putExtra("contact", contact);
        context.startActivity(intent);
    }

    /**
     * The chat with the user of that id, titled with the names.
     */
    public static void startWithUserId(Context context, String userId, boolean isGroup, String firstname, String lastname, User user) {
        Intent intent = new Intent(context, ChatActivity.class);
        // Read in onCreate only when there is no contact extra.
        intent.putExtra("user_id", userId);
        intent.putExtra("firstname", firstname);
        intent.putExtra("lastname", lastname);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        noItems = (TextView) findViewById(R.id.noItems);
        // Each row is a plain string of the form "sender: text", built by showMessages.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // The chosen font size (chat settings), as in the other lists; none keeps the layout's.
                int fontSize = SpikaEnterpriseApp.getSharedPreferences().getFontSizeInInt();
                // The size is read on every getView, so a changed setting takes effect on the next
                // redraw.
                if (fontSize > 0) {
                    row.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                }
                return row;
            }
        };
        ((ListView) findViewById(R.id.chatMessages)).setAdapter(adapter);

        // When the contact extra is present, the user_id and name extras are ignored.
        contact = getIntent().getParcelableExtra("contact");
        if (contact != null) {
            userId = contact.phoneId;
            title = contact.name;
        } else {
            userId = getIntent().getStringExtra("user_id");
            String firstname = getIntent().getStringExtra("firstname");
            String lastname = getIntent().getStringExtra("lastname");
            // For example, firstname "Sam" and lastname null give "Sam", and both null give "". In
            // the second case the blank check below makes the title the user id.
            title = (firstname == null ? "" : firstname) + (TextUtils.isEmpty(lastname) ? "" : " " + lastname);
            if (TextUtils.isEmpty(title.trim())) {
                title = userId;
            }
        }
        // With no title and no user id, the layout's own title stays.
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.chatTitle)).setText(title);
        }
        // Must run before showMessages and refresh, which both do nothing while chatId is 0.
        chatId = findChatId();
        showMessages();
        refresh();
    }

    /**
     * The chat of the contact, or else the stored chat with this user.
     */
    private long findChatId() {
        if (contact != null) {
            // The chat object attached to the contact wins, then the contact's chatId field, then
            // the database.
            if (contact.chat != null && contact.chat.getId() > 0) {
                return contact.chat.getId();
            }
            if (contact.chatId > 0) {
                return contact.chatId;
            }
        }
        ChatDao chatDao = getDaoSession().getChatDao();
        Chat chat = null;
        try {
            if (!TextUtils.isEmpty(userId)) {
                // A non-numeric userId throws NumberFormatException and counts as no match.
                // limit(1) keeps greenDAO's unique() from throwing when several chats match.
                chat = chatDao.queryBuilder().where(ChatDao.Properties.UserIdProperty.eq(Long.parseLong(userId))).limit(1).unique();
            }
        } catch (NumberFormatException e) {
            chat = null;
        }
        if (chat == null && contact != null) {
            // Falls back to the chat stored against the contact's own row id.
            chat = chatDao.queryBuilder().where(ChatDao.Properties.ContactIdPropertyChat.eq(contact.id)).limit(1).unique();
        }
        return chat == null ? 0 : chat.getId();
    }

    /**
     * Shows the stored messages of the chat, oldest first.
     */
    private void showMessages() {
        List<Message> messages = new ArrayList<>();
        // Without a chat the list stays empty and the noItems view is shown.
        if (chatId > 0) {
            messages = DaoUtils.converDaoMessagesToMessagesModel(getDaoSession().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.Chat_id.eq(chatId)).build().list());
            // The query sets no order, so the comparator alone decides the order of the rows.
            Collections.sort(messages, new MessageIdComparator());
        }
        List<String> rows = new ArrayList<>();
        for (Message item : messages) {
            // Messages from someone else are labelled with the title; an empty title gives rows
            // such as ": hello".
            String sender = item.isMe ? getString(R.string.me) : (TextUtils.isEmpty(title) ? "" : title);
            rows.add(sender + ": " + (item.text == null ? "" : item.text));
        }
        // Each call replaces all rows, so repeated calls do not duplicate messages.
        adapter.clear();
        adapter.addAll(rows);
        noItems.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks the server for the messages from the newest stored one on; the stored messages are shown
     * again once they are written.
     */
    private void refresh() {
        if (chatId <= 0) {
            return;
        }
        // Highest stored message id of this chat. With stored ids 5 and 9, lastId is "9"; with
        // none it is "0".
        com.callabex.world.chat.models.greendao.Message last = getDaoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.Chat_id.eq(chatId)).orderDesc(MessageDao.Properties.Id).limit(1).unique();
        String lastId = last == null ? "0" : String.valueOf(last.getId());
        BackgroundChatDataCacheSpice.GetData spice = new BackgroundChatDataCacheSpice.GetData(getDaoSession(), spiceManager,
                String.valueOf(chatId), lastId, new BackgroundChatCaching.OnChatDBChanged() {
                    @Override
                    public void onChatDBChanged(GetBackroundDataResponse networkData) {
                        // Called on the worker thread that wrote the messages.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The write can finish after the screen started closing; the list
                                // is then left alone.
                                if (!isFinishing()) {
                                    showMessages();
                                }
                            }
                        });
                    }
                });
        // The Integer result is not used; the list is updated through the OnChatDBChanged callback
        // instead.
        offlineSpiceManager.execute(spice, new CustomSpiceListener<Integer>());
    }

    @Override
    public void pushCall(String msg, String chatIdPush, String messageId, String pushType, String messageIds,
            String userId, String messageText, String messageType, String firstName, String chatType, String chatName,
            String sessionId, String ipAddress) {
        // A push of this chat (or, before the chat is known, from this person) reloads the messages.
        if (chatId <= 0 && !TextUtils.isEmpty(userId) && userId.equals(this.userId) && !TextUtils.isEmpty(chatIdPush)) {
            // Example: chatId 0, this.userId "42", push userId "42" and chatIdPush "17" give
            // chatId 17. The check below then matches, and the messages are shown and refreshed. A
            // non-numeric chat id sets chatId back to 0 and leaves the push to the base class.
            try {
                chatId = Long.parseLong(chatIdPush);
            } catch (NumberFormatException e) {
                chatId = 0;
            }
        }
        // The comparison is on strings, so a push id written as "017" does not match chat 17.
        if (chatId > 0 && String.valueOf(chatId).equals(chatIdPush)) {
            showMessages();
            refresh();
        } else {
            // Pushes for any other chat get the base class's handling.
            super.pushCall(msg, chatIdPush, messageId, pushType, messageIds, userId, messageText, messageType, firstName,
                    chatType, chatName, sessionId, ipAddress);
        }
    }
}
