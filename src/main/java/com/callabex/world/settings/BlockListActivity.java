/*
 * Shows the contacts stored as blocked in the offline cache and lets the user unblock one by
 * swiping its row either way. getData loads the blocked list through offlineSpiceManager, and
 * setData mirrors it into allData and the adapter; the search box filters the adapter against
 * allData. An unblock goes to the server through spiceManager first, and only a reply coded 2000
 * updates the local cache. The cache write then reloads the list and broadcasts the change locally
 * for other listeners.
 */
package com.callabex.world.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.adapters.AddressContactsAdapterWithSwipeLeft;
import com.callabex.world.chat.api.robospice.UserSpice;
import com.callabex.world.chat.caching.ContactCaching;
import com.callabex.world.chat.caching.robospice.ContactCacheSpice;
import com.callabex.world.chat.caching.robospice.UserCacheSpice;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.utils.Logger;
import com.callabex.world.chat.utils.Utils;
import com.callabex.world.contacts.ContactFromAddressBook;

import java.util.ArrayList;
import java.util.List;

public class BlockListActivity extends BaseActivity {

    /**
     * Full, unfiltered list shown by the screen; setData replaces its content and both search
     * listeners filter from it, so it must stay in step with the adapter.
     */
    private List<ContactFromAddressBook> allData = new ArrayList<>();
    public AddressContactsAdapterWithSwipeLeft adapter;
    private ListView listView;
    private TextView noItems;
    private EditText etSearch;

    /***
     * open BlockListActivity
     *
     * @param context context
     */
    public static void openBlockListActivity(Context context) {
        Intent intent = new Intent(context, BlockListActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_block_list);
        findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockListActivity.this.finish();
            }
        });
        // The adapter starts empty and getData fills it; onSwipeListener, textWatacher and
        // editorActionListener are instance fields set when the object is built, so they already
        // hold values here although declared further down.
        adapter = new AddressContactsAdapterWithSwipeLeft(spiceManager, this, new ArrayList<ContactFromAddressBook>(), onSwipeListener);
        noItems = (TextView)findViewById(R.id.noItems);
        listView = (ListView) findViewById(R.id.mainListView);
        // With motion event splitting off, a second finger is not dispatched to another row while
        // one row is being swiped.
        listView.setMotionEventSplittingEnabled(false);
        listView.setAdapter(adapter);
        etSearch = (EditText) findViewById(R.id.etSearchBlockContact);
        etSearch.setOnEditorActionListener(editorActionListener);
        etSearch.addTextChangedListener(textWatacher);
        getData();
    }

    /***
     * get blocked contacts from offline db
     */
    private void getData() {
        // The list can arrive by two routes: this callback, for a change in the contact store, and
        // the request result below. The callback skips the update when the new list equals
        // allData, so an unchanged store causes no reload of the adapter.
        ContactCacheSpice.GetBlockedContact spice = new ContactCacheSpice.GetBlockedContact(this, spiceManager, new ContactCaching.OnContactDBChanged() {
            @Override
            public void onContactDBChanged(List<ContactFromAddressBook> usableData) {
                if(usableData.equals(allData)) {
                    Logger.custom("e", "LOG", "SAME DATA");
                } else {
                    setData(usableData);
                }
            }
        });
        offlineSpiceManager.execute(spice, new CustomSpiceListener<List>() {
            @Override
            public void onRequestSuccess(List data) {
                super.onRequestSuccess(data);
                setData(data);
            }
        });
    }

    /***
     * set data to adapter list
     *
     * @param contacts contacts
     */
    private void setData(List<ContactFromAddressBook> contacts) {
        // Both branches clear allData and the adapter first, so a reload replaces the list instead
        // of appending to it; an empty list also shows the noItems label.
        if(contacts.size() == 0) {
            noItems.setVisibility(View.VISIBLE);
            allData.clear();
            adapter.clearData();
        } else {
            noItems.setVisibility(View.GONE);
            allData.clear();
            adapter.clearData();
            allData.addAll(contacts);
            adapter.addData(allData);
        }
    }

    /***
     * swipe listener for contacts
     */
    private AddressContactsAdapterWithSwipeLeft.OnSwipe onSwipeListener = new AddressContactsAdapterWithSwipeLeft.OnSwipe() {
        @Override
        public void onSwipeRight(ContactFromAddressBook contact) {
            // Both swipe directions unblock. A contact with an attached user goes by user id with
            // a null contact id; any other contact goes by its phoneId with -1 as user id.
            if(contact.user != null) {
               unBlockContact(null, contact.user.getId());
            } else {
                unBlockContact(contact.phoneId, -1);
            }
        }

        @Override
        public void onSwipeLeft(ContactFromAddressBook contact) {
           if(contact.user != null) {
               unBlockContact(null, contact.user.getId());
            } else {
               unBlockContact(contact.phoneId, -1);
           }
        }
    };

    /***
     * call when unblocked contact swipe
     *
     * @param contactId contact id
     */
    private void unBlockContact(final String contactId, final long userId) {
        handleProgress(true);
        // The server id is the contact id when one is given, else the user id as text, e.g. user
        // 57 sends "57". A null contactId also selects the user cache path after success.
        String id = contactId;
        if(id == null) {
            id = String.valueOf(userId);
        }
        UserSpice.UnBlockContact spice = new UserSpice.UnBlockContact(id);
        spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {
            @Override
            public void onRequestSuccess(BaseModel result) {
                super.onRequestSuccess(result);
                handleProgress(false);
                String message = getResources().getString(R.string.e_something_went_wrong);
                // Only a non-null reply with code 2000 changes the local cache; anything else
                // shows the server's message when it has one, else the generic error, with the
                // reply code or 0.
                if(result != null && result.getCode() == 2000) {
                    if(contactId == null) {
                        saveToUnBlockToDatabaseUser(userId);
                    } else {
                        saveToUnBlockToDatabase(contactId);
                    }
                } else {
                    if (result != null && !TextUtils.isEmpty(result.getMessage()))
                        message = result.getMessage();
                    Utils.onFailedUniversal(message, BlockListActivity.this, result != null ? result.getCode() : 0, false);
                }
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                handleProgress(false);
                // A request failure shows the generic error with code 0 and leaves the cache
                // unchanged, so the row stays in the list.
                Utils.onFailedUniversal(null, BlockListActivity.this, 0, false);
            }
        });
    }
    /***
     * save to unblock to database
     *
     * @param userId user id
     */
    private void saveToUnBlockToDatabase(final String userId) {
        // The id text is parsed as a long for the contact cache, so it has to be a whole number.
        ContactCacheSpice.UnBlockContact spice = new ContactCacheSpice.UnBlockContact(this, Long.valueOf(userId));
        offlineSpiceManager.execute(spice, new CustomSpiceListener<Integer>() {
            @Override
            public void onRequestSuccess(Integer result) {
                super.onRequestSuccess(result);
                // getData runs only after the cache write succeeded, so the reloaded list no
                // longer holds the contact; the broadcasts then carry the id under user_id and ask
                // for a refresh of users.
                getData();
                Intent intent = new Intent("ACTION_MANAGED_BLOCKED_CONTACT");
                intent.putExtra("user_id", userId);
                LocalBroadcastManager.getInstance(BlockListActivity.this).sendBroadcast(intent);
                LocalBroadcastManager.getInstance(BlockListActivity.this).sendBroadcast(new Intent("actionRefreshUsers"));
            }
        });
    }
    /***
     * save to unblock to database
     *
     * @param userId user id
     */
    private void saveToUnBlockToDatabaseUser(final long userId) {
        UserCacheSpice.UnBlockUser spice = new UserCacheSpice.UnBlockUser(this, userId);
        offlineSpiceManager.execute(spice, new CustomSpiceListener<Integer>() {
            @Override
            public void onRequestSuccess(Integer result) {
                super.onRequestSuccess(result);
                // Same sequence as the contact variant, but for the user store and the
                // ACTION_MANAGED_BLOCKED_USER action, with the id sent as text.
                getData();
                Intent intent = new Intent("ACTION_MANAGED_BLOCKED_USER");
                intent.putExtra("user_id", String.valueOf(userId));
                LocalBroadcastManager.getInstance(BlockListActivity.this).sendBroadcast(intent);
                LocalBroadcastManager.getInstance(BlockListActivity.this).sendBroadcast(new Intent("actionRefreshUsers"));
            }
        });
    }

    /***
     * search listener on text changed
     */
    private TextWatcher textWatacher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Filtering runs after each edit and always starts from the full allData, so deleting
            // characters widens the result again.
            adapter.manageData(s.toString(), allData);
        }
    };

    /***
     * search listener on search action
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(etSearch);
                adapter.manageData(v.getText().toString(), allData);
            }
            // Returning false leaves the event to default handling after the search action has
            // hidden the keyboard and filtered.
            return false;
        }
    };
}
