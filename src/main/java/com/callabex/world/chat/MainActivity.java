/*
 * onCreate wires the list clicks, the tab and action buttons and two local-broadcast receivers. It
 * then shows the saved tab and imports the address book on first start. currentTab is the shared
 * state: it picks the visible panel and decides which list may toggle the shared noItems view.
 * choosingForChat changes what a favourite click does. Contact data comes from spices run on
 * offlineSpiceManager and always lands in setFavourites, either from a request's success or from
 * the onContactDBChanged callback. Broadcasts reach setBroadcasts the same way. createRoom sends
 * its request on spiceManager and, on success, switches to the broadcast tab, which reloads the
 * list. onResume rebuilds the adapters after a font change and reloads the data.
 */
package com.callabex.world.chat;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.adapters.BroadcastAdapter;
import com.callabex.world.chat.adapters.GlobalModelContactsAdapter;
import com.callabex.world.chat.adapters.GlobalModelContactsMultiChooseAdapter;
import com.callabex.world.chat.api.robospice.BroadcastSpice;
import com.callabex.world.chat.caching.BroadcastCaching;
import com.callabex.world.chat.caching.ContactCaching;
import com.callabex.world.chat.caching.robospice.BroadcastCacheSpice;
import com.callabex.world.chat.caching.robospice.ContactCacheSpice;
import com.callabex.world.chat.dialogs.AppDialog;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.fragments.SettingsFragment;
import com.callabex.world.chat.models.Broadcast;
import com.callabex.world.chat.models.BroadcastCreate;
import com.callabex.world.chat.models.GlobalModel;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.utils.Preferences;
import com.callabex.world.chat.utils.Utils;
import com.callabex.world.contacts.ContactFromAddressBook;
import com.callabex.world.contacts.ContactInfoActivity;
import com.callabex.world.contacts.ContactsManage;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: the favourites (a row opens the contact's profile), the broadcasts (a row opens the
 * broadcast's profile) and the settings; the actions create a room (a broadcast), start a chat
 * with a favourite and refresh the contacts. The first start imports the address book.
 */
public class MainActivity extends BaseActivity {

    /**
     * Preference set once the address book has been imported.
     */
    public static final String CONTACTS_IMPORTED = "contacts_imported";

    /**
     * Tab indexes kept in currentTab and in the saved state; TAB_CREATE_ROOM shows the room form,
     * whose member list is the favourites.
     */
    private static final int TAB_FAVOURITES = 0;
    private static final int TAB_BROADCASTS = 1;
    private static final int TAB_SETTINGS = 2;
    private static final int TAB_CREATE_ROOM = 3;
    /**
     * Lets showTab and onActivityResult find the one settings fragment.
     */
    private static final String SETTINGS_TAG = "settings";

    /**
     * Restored from the saved state in onCreate.
     */
    private int currentTab = TAB_FAVOURITES;
    /**
     * Set by "New chat": the next favourite chosen opens its chat instead of its profile.
     */
    private boolean choosingForChat = false;
    /**
     * Font size at the time the adapters were made; onResume compares it with the current setting.
     */
    private int fontSize;

    private ListView favouritesList;
    private ListView broadcastsList;
    private ListView roomMembersList;
    private GlobalModelContactsAdapter favouritesAdapter;
    private BroadcastAdapter broadcastAdapter;
    private GlobalModelContactsMultiChooseAdapter membersAdapter;

    /**
     * Reloads the stored favourites on an "actionRefreshUsers" local broadcast.
     */
    private BroadcastReceiver refreshUsersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFavourites();
        }
    };

    /**
     * Reloads the broadcasts on "actionRefreshBroadcasts", which CameraOneTimeActivity sends after
     * changing a broadcast's picture.
     */
    private BroadcastReceiver refreshBroadcastsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadBroadcasts();
        }
    };

    /**
     * Given to the contact sync spices, which call it when they change the stored contacts.
     */
    private ContactCaching.OnContactDBChanged onContactDBChanged = new ContactCaching.OnContactDBChanged() {
        @Override
        public void onContactDBChanged(List<ContactFromAddressBook> data) {
            setFavourites(data);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        favouritesList = (ListView) findViewById(R.id.favouritesList);
        broadcastsList = (ListView) findViewById(R.id.broadcastsList);
        roomMembersList = (ListView) findViewById(R.id.roomMembersList);
        // The adapters must exist before the clicks and showTab use them.
        createAdapters();

        favouritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's GlobalModel carries the contact it was built from in setFavourites.
                ContactFromAddressBook contact = favouritesAdapter.getItem(position).contact;
                if (choosingForChat) {
                    // The choice mode ends before the chat opens, so the next click opens a
                    // profile again.
                    setChoosingForChat(false);
                    ChatActivity.startWithContactData(MainActivity.this, contact);
                } else {
                    ContactInfoActivity.openProfileInfo(MainActivity.this, contact, null, true);
                }
            }
        });
        broadcastsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProfileBroadcastActivity.start(MainActivity.this, broadcastAdapter.getItem(position));
            }
        });

        findViewById(R.id.tabFavourites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_FAVOURITES);
            }
        });
        findViewById(R.id.tabBroadcasts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_BROADCASTS);
            }
        });
        findViewById(R.id.tabSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_SETTINGS);
            }
        });
        findViewById(R.id.createRoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_CREATE_ROOM);
            }
        });
        findViewById(R.id.newChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order matters: showTab clears choosingForChat, so the flag is set after it.
                showTab(TAB_FAVOURITES);
                setChoosingForChat(true);
            }
        });
        findViewById(R.id.refreshContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshContacts();
            }
        });
        findViewById(R.id.cancelRoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAB_FAVOURITES);
            }
        });
        findViewById(R.id.createRoomConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createRoom();
            }
        });

        // Registered for the activity's whole life, not only while it is visible, and unregistered
        // in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshUsersReceiver, new IntentFilter("actionRefreshUsers"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshBroadcastsReceiver, new IntentFilter("actionRefreshBroadcasts"));

        if (savedInstanceState != null) {
            // Missing values fall back to the favourites tab.
            currentTab = savedInstanceState.getInt("currentTab", TAB_FAVOURITES);
        }
        // showTab also loads the data of the tab it shows.
        showTab(currentTab);

        // The preference is set only after a successful first sync, so an import that fails runs
        // again on the next start.
        if (!SpikaEnterpriseApp.getSharedPreferences().getCustomBoolean(CONTACTS_IMPORTED)) {
            importContacts();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lists read the font size when their adapter is made.
        if (fontSize != SpikaEnterpriseApp.getSharedPreferences().getFontSizeInInt()) {
            // The new adapters start empty; the favourites or broadcasts are filled again below or
            // when their tab is shown.
            createAdapters();
        }
        if (SpikaEnterpriseApp.getSharedPreferences().getCustomBoolean(Preferences.TO_REFRESH_CONTACTS)) {
            // The flag is cleared before refreshing, so one request leads to one refresh.
            SpikaEnterpriseApp.getSharedPreferences().setToRefreshContacts(false);
            refreshContacts();
        } else if (currentTab == TAB_FAVOURITES) {
            loadFavourites();
        } else if (currentTab == TAB_BROADCASTS) {
            loadBroadcasts();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate.
        outState.putInt("currentTab", currentTab);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshUsersReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshBroadcastsReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from any other tab, or while choosing for a chat, returns to the favourites; only
        // then does it leave the screen.
        if (currentTab != TAB_FAVOURITES || choosingForChat) {
            showTab(TAB_FAVOURITES);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The settings' contact chooser (request codes 3 and 4) reports here; the settings handle it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 || requestCode == 4) {
            // The fragment exists only while the settings tab is shown; otherwise the result is
            // dropped.
            Fragment settings = getFragmentManager().findFragmentByTag(SETTINGS_TAG);
            if (settings != null) {
                settings.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void createAdapters() {
        // Stored for the comparison in onResume.
        fontSize = SpikaEnterpriseApp.getSharedPreferences().getFontSizeInInt();
        // All three adapters share the activity's spiceManager and replace the adapters the lists
        // had.
        favouritesAdapter = new GlobalModelContactsAdapter(spiceManager, this);
        broadcastAdapter = new BroadcastAdapter(spiceManager, this, new ArrayList<Broadcast>(), R.drawable.default_group_image);
        membersAdapter = new GlobalModelContactsMultiChooseAdapter(spiceManager, this, new ArrayList<GlobalModel>());
        favouritesList.setAdapter(favouritesAdapter);
        broadcastsList.setAdapter(broadcastAdapter);
        roomMembersList.setAdapter(membersAdapter);
    }

    private void showTab(int tab) {
        currentTab = tab;
        // Any tab change ends the choice mode.
        setChoosingForChat(false);
        favouritesList.setVisibility(tab == TAB_FAVOURITES ? View.VISIBLE : View.GONE);
        broadcastsList.setVisibility(tab == TAB_BROADCASTS ? View.VISIBLE : View.GONE);
        findViewById(R.id.createRoomLayout).setVisibility(tab == TAB_CREATE_ROOM ? View.VISIBLE : View.GONE);
        findViewById(R.id.settingsContainer).setVisibility(tab == TAB_SETTINGS ? View.VISIBLE : View.GONE);
        // setFavourites and setBroadcasts show noItems again, but only for the tab that is
        // current.
        findViewById(R.id.noItems).setVisibility(View.GONE);
        FragmentManager fragmentManager = getFragmentManager();
        Fragment settings = fragmentManager.findFragmentByTag(SETTINGS_TAG);
        if (tab == TAB_SETTINGS) {
            // The settings hide the three actions when their view is made.
            if (settings == null) {
                // Added only when none exists, so showing settings twice does not stack fragments.
                fragmentManager.beginTransaction().add(R.id.settingsContainer, new SettingsFragment(), SETTINGS_TAG).commit();
            }
        } else {
            if (settings != null) {
                // Removing it on leaving means onActivityResult finds nothing to forward to.
                fragmentManager.beginTransaction().remove(settings).commit();
            }
            // Restores the actions that the settings hid through disableCreateRoom,
            // disableCreateNewChat and disableRefreshContact.
            findViewById(R.id.createRoom).setVisibility(View.VISIBLE);
            findViewById(R.id.newChat).setVisibility(View.VISIBLE);
            findViewById(R.id.refreshContact).setVisibility(View.VISIBLE);
        }
        // The room tab loads the favourites too, because setFavourites also fills its member list.
        if (tab == TAB_FAVOURITES || tab == TAB_CREATE_ROOM) {
            loadFavourites();
        } else if (tab == TAB_BROADCASTS) {
            loadBroadcasts();
        }
    }

    private void setChoosingForChat(boolean choosing) {
        choosingForChat = choosing;
        // The hint is visible exactly while choosingForChat is set.
        findViewById(R.id.mainHint).setVisibility(choosing ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by the settings when their view is made; showTab makes the action visible again.
     */
    public void disableCreateRoom() {
        findViewById(R.id.createRoom).setVisibility(View.GONE);
    }

    public void disableCreateNewChat() {
        findViewById(R.id.newChat).setVisibility(View.GONE);
    }

    public void disableRefreshContact() {
        findViewById(R.id.refreshContact).setVisibility(View.GONE);
    }

    /**
     * The stored favourites.
     */
    private void loadFavourites() {
        // Reads the stored contacts on offlineSpiceManager; the raw List result is a list of
        // contacts passed to setFavourites.
        ContactCacheSpice.GetData spice = new ContactCacheSpice.GetData(this, spiceManager, true, false, false);
        offlineSpiceManager.execute(spice, new CustomSpiceListener<List>() {
            @Override
            public void onRequestSuccess(List result) {
                super.onRequestSuccess(result);
                setFavourites(result);
            }
        });
    }

    /**
     * Shows the favourites in the favourites list and in the room members list; each row's model is
     * a User made from the contact.
     */
    private void setFavourites(List<ContactFromAddressBook> contacts) {
        List<GlobalModel> rows = new ArrayList<>();
        // Each adapter gets its own GlobalModel objects, so no row object is shared between the
        // two lists.
        List<GlobalModel> memberRows = new ArrayList<>();
        for (ContactFromAddressBook contact : contacts) {
            User user = new User();
            try {
                // For example, phoneId "123" gives id 123, while a value that is not a number,
                // such as "+1 555", gives id 0.
                user.id = Long.parseLong(contact.phoneId);
            } catch (NumberFormatException e) {
                user.id = 0;
            }
            // The whole name goes into firstname; lastname is left unset.
            user.firstname = contact.name;
            user.image = contact.image;
            user.image_thumb = contact.imageThumb;
            user.status = contact.status;
            user.isBlocked = contact.isBlocked;
            rows.add(new GlobalModel(user, contact));
            memberRows.add(new GlobalModel(user, contact));
        }
        favouritesAdapter.setData(rows);
        membersAdapter.setData(memberRows);
        // noItems is shared, so only the list of the current tab controls it.
        if (currentTab == TAB_FAVOURITES) {
            findViewById(R.id.noItems).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The stored broadcasts at once, then the server's list once it is stored.
     */
    private void loadBroadcasts() {
        // Both the callback and the success below call setBroadcasts, so the later list replaces
        // the earlier one.
        BroadcastCacheSpice.GetData spice = new BroadcastCacheSpice.GetData(this, spiceManager, new BroadcastCaching.OnBroadcastDBChanged() {
            @Override
            public void onBroadcastDBChanged(List<Broadcast> listOfNewBroadcastsData) {
                setBroadcasts(listOfNewBroadcastsData);
            }
        });
        offlineSpiceManager.execute(spice, new CustomSpiceListener<List>() {
            @Override
            public void onRequestSuccess(List result) {
                super.onRequestSuccess(result);
                setBroadcasts(result);
            }
        });
    }

    private void setBroadcasts(List<Broadcast> broadcasts) {
        // The adapter gets a copy and does not hold the caller's list.
        broadcastAdapter.setData(new ArrayList<Broadcast>(broadcasts));
        if (currentTab == TAB_BROADCASTS) {
            findViewById(R.id.noItems).setVisibility(broadcasts.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Creates a broadcast with the typed name and the checked favourites, then shows the broadcasts.
     */
    private void createRoom() {
        final EditText roomName = (EditText) findViewById(R.id.roomName);
        // The name is trimmed, so a name made only of spaces stops with the dialog.
        String name = roomName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            new AppDialog(this, false).setInfo(getString(R.string.enter_room_name_));
            return;
        }
        StringBuilder ids = new StringBuilder();
        // The checked members' phone ids are joined with commas: "12" and "34" give "12,34". Rows
        // without a contact or phone id are skipped.
        for (GlobalModel item : membersAdapter.getCheckedContacts()) {
            if (item.contact == null || TextUtils.isEmpty(item.contact.phoneId)) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(item.contact.phoneId);
        }
        // Stops when no checked row had a usable phone id.
        if (ids.length() == 0) {
            new AppDialog(this, false).setInfo(getString(R.string.choose_room_members_));
            return;
        }
        hideKeyboard(roomName);
        handleProgress(true);
        BroadcastSpice.CreateBroadcast spice = new BroadcastSpice.CreateBroadcast(name, "", "", ids.toString());
        spiceManager.execute(spice, new CustomSpiceListener<BroadcastCreate>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                handleProgress(false);
                Utils.onFailedUniversal(null, MainActivity.this, 0, false);
            }

            @Override
            public void onRequestSuccess(BroadcastCreate result) {
                super.onRequestSuccess(result);
                handleProgress(false);
                // The typed name is cleared only on success, so a failed request can be sent
                // again.
                if (result.getCode() == 2000) {
                    roomName.setText("");
                    // Switching tabs reloads the broadcasts, so the new one appears from the
                    // stored or server list.
                    showTab(TAB_BROADCASTS);
                } else {
                    Utils.onFailedUniversal(result.getMessage(), MainActivity.this, result.getCode(), false);
                }
            }
        });
    }

    /**
     * First start: the address book is stored and sent to the server, which names the favourites.
     */
    private void importContacts() {
        // Runs asynchronously; the sync spice starts only after the address book has been read.
        new ContactsManage().firstImportContacts(this, new ContactsManage.OnContactFinish() {
            @Override
            public void onFinish(List<ContactFromAddressBook> results) {
                ContactCacheSpice.SycroniseData spice = new ContactCacheSpice.SycroniseData(MainActivity.this, spiceManager,
                        results, true, onContactDBChanged);
                offlineSpiceManager.execute(spice, new CustomSpiceListener<List>() {
                    @Override
                    public void onRequestSuccess(List result) {
                        super.onRequestSuccess(result);
                        // Set only on success, which makes the first import repeat until one sync
                        // succeeds.
                        SpikaEnterpriseApp.getSharedPreferences().setCustomBoolean(CONTACTS_IMPORTED, true);
                        setFavourites(result);
                    }
                });
            }
        });
    }

    /**
     * Reads the address book again, applies its changes to the stored contacts, then shows the
     * favourites and asks the server for them again.
     */
    private void refreshContacts() {
        new ContactsManage().checkForUpdates(this, new ContactsManage.OnContactFinish() {
            @Override
            public void onFinish(List<ContactFromAddressBook> results) {
                // A chain of three steps: the changes are applied to the stored contacts, the
                // favourites are shown, and then GetDataWithRefresh asks the server and shows the
                // favourites again.
                ContactCacheSpice.RefreshLocalContacts spice = new ContactCacheSpice.RefreshLocalContacts(MainActivity.this,
                        spiceManager, results, onContactDBChanged);
                offlineSpiceManager.execute(spice, new CustomSpiceListener<List>() {
                    @Override
                    public void onRequestSuccess(List result) {
                        super.onRequestSuccess(result);
                        setFavourites(result);
                        // Started only after the local refresh succeeded, so the server data is
                        // applied on top of the updated store.
                        ContactCacheSpice.GetDataWithRefresh refresh = new ContactCacheSpice.GetDataWithRefresh(MainActivity.this,
                                spiceManager, true, false, onContactDBChanged);
                        offlineSpiceManager.execute(refresh, new CustomSpiceListener<List>() {
                            @Override
                            public void onRequestSuccess(List data) {
                                super.onRequestSuccess(data);
                                setFavourites(data);
                            }
                        });
                    }
                });
            }
        }, true);
    }
}
