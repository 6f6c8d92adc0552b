/*
 * Lists contacts who are not yet members of a broadcast, lets the user filter them by text and
 * toggle a selection, and sends the selection to the server as an invite. onViewCreated wires the
 * adapter, search field and list, then getUsers loads non-members from the offline cache into
 * setData, which also copies them into allData as the unfiltered source for searching. Toggles
 * reported by the adapter through onChange keep selectedUsers and the grey-prefixed summary label
 * in step. invite joins the selected ids and passes them to handleUser, which, once the server
 * returns 2000, adds the same ids to the local cache and asks a hosting
 * ManageBroadcastMembersActivity to refresh.
 */
package com.callabex.world.chat.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.ManageBroadcastMembersActivity;
import com.callabex.world.chat.adapters.AddressContactsMultiChooseAdapter;
import com.callabex.world.chat.api.robospice.BroadcastSpice;
import com.callabex.world.chat.caching.robospice.BroadcastCacheSpice;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.extendables.CustomFragment;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.listeners.OnChangeListener;
import com.callabex.world.chat.models.Broadcast;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.utils.Utils;
import com.callabex.world.chat.views.pulltorefresh.PullToRefreshBase;
import com.callabex.world.chat.views.pulltorefresh.PullToRefreshListView;
import com.callabex.world.contacts.ContactFromAddressBook;
import com.callabex.world.contacts.ContactInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class InviteBroadcastMember extends CustomFragment implements AdapterView.OnItemClickListener, OnChangeListener<ContactFromAddressBook> {

    private AddressContactsMultiChooseAdapter adapter;
    private EditText etSearchUsers;
    private PullToRefreshListView mainListView;
    private TextView noItems;
    protected TextView txtUsers;
    protected Broadcast broadcast;
    /**
     * Full list from the last setData, kept apart from the adapter's rows so each search can start
     * again from everything that was loaded.
     */
    private List<ContactFromAddressBook> allData = new ArrayList<ContactFromAddressBook>();

    private TextWatcher textWatacher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit passes the whole query text plus the full allData list, so widening a
            // query can bring back rows that an earlier, narrower query hid.
            adapter.manageData(s.toString(), allData);
        }
    };

    /**
     * Kept in the order of selection; onChange builds the displayed names from it and
     * generateStringForApi builds the ids from it, so both follow the same order.
     */
    private List<ContactFromAddressBook> selectedUsers = new ArrayList<>();

    /**
     * The broadcast travels in the arguments bundle under "broadcast", which onViewCreated reads
     * back; arguments are kept by Android when the fragment is recreated.
     */
    public static InviteBroadcastMember newInstance(Broadcast broadcast) {
        InviteBroadcastMember inviteUser = new InviteBroadcastMember();
        Bundle args = new Bundle();
        args.putParcelable("broadcast", broadcast);
        inviteUser.setArguments(args);
        return inviteUser;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_users, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view != null) {
            // The adapter starts with no rows; they arrive only when getUsers finishes and calls
            // setData. Registering this fragment as the change listener is what routes selection
            // toggles to onChange.
            adapter = new AddressContactsMultiChooseAdapter(spiceManager, getActivity(), new ArrayList<ContactFromAddressBook>(), R.drawable.default_user_image);
            adapter.setOnChangeListener(this);

            broadcast = getArguments().getParcelable("broadcast");

            noItems = (TextView) view.findViewById(R.id.noItems);

            txtUsers = (TextView) view.findViewById(R.id.invitedPeople);
            txtUsers.setMovementMethod(new ScrollingMovementMethod());

            // A multiplier of 0 is treated as "not set" and leaves the size alone; otherwise the
            // current pixel size is scaled, e.g. 14 px × 1.5 = 21 px, and set in COMPLEX_UNIT_PX
            // so it is not scaled again by screen density.
            float multiplier = (float) SpikaEnterpriseApp.getSharedPreferences().getFontSizeInDouble();
            if (multiplier != 0.0) {
                float size = txtUsers.getTextSize() * multiplier;
                txtUsers.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }

            etSearchUsers = (EditText) view.findViewById(R.id.etSearchUsers);
            etSearchUsers.setVisibility(View.VISIBLE);
            etSearchUsers.addTextChangedListener(textWatacher);

            mainListView = (PullToRefreshListView) view.findViewById(R.id.main_list_view);
            // Pull-to-refresh is turned off, so the list changes only when getUsers or setData is
            // called.
            mainListView.setMode(PullToRefreshBase.Mode.DISABLED);
            mainListView.setAdapter(adapter);
            mainListView.setOnItemClickListener(this);

            // The label gets its prefix before any data loads, so it never appears empty.
            setInitialTextToTxtUsers();

            getUsers(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // list positions are shifted by one for the pull-to-refresh header
        int pos = position - 1;
        // With 5 contacts, taps at list positions 1..5 map to items 0..4; position 0 (pos -1) and
        // position 6 (pos equal to the count) fall outside the adapter and are ignored.
        if (pos == -1 || pos == adapter.getCount()) {
            return;
        }

        ContactFromAddressBook user = adapter.getItem(pos);
        // A tap on a row opens the contact's profile; selection changes come only through the
        // adapter's onChange callback.
        ContactInfoActivity.openProfileInfo(getActivity(), user, null, false);
    }

    @Override
    public void onChange(ContactFromAddressBook obj, boolean isFromDetails) {
        Log.e("LOG", "on change");

        StringBuilder builder = new StringBuilder();

        // Acts as a toggle: a contact already in the list is removed, otherwise it is added, so a
        // contact can't appear twice as long as equals matches the same contact.
        if (selectedUsers.contains(obj)) {
            selectedUsers.remove(obj);
        } else {
            selectedUsers.add(obj);
        }

        // Joins the names with ", " and no trailing separator, e.g. names X and Y give "X, Y"; an
        // empty selection leaves the builder empty.
        for (int i = 0; i < selectedUsers.size(); i++) {
            builder.append(selectedUsers.get(i).name);

            if (i != selectedUsers.size() - 1) {
                builder.append(", ");
            }
        }

        // This local shadows the selectedUsers field and holds the label prefix for the rest of
        // the method.
        String selectedUsers = getString(R.string.selected_users);

        Spannable span = new SpannableString(selectedUsers + builder.toString());
        // Only the prefix range, 0 to its length, is coloured grey; the names after it keep the
        // default colour.
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.devil_gray)), 0, selectedUsers.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtUsers.setText(span);
    }

    /**
     * Joins phoneIds with "," and no spaces, e.g. "a,b,c"; with no selection it returns "".
     */
    protected String generateStringForApi() {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < selectedUsers.size(); i++) {
            builder.append(selectedUsers.get(i).phoneId);

            if (i != selectedUsers.size() - 1) {
                builder.append(",");
            }
        }

        return builder.toString();
    }

    public void invite(String broadcastId) {
        String userIds = generateStringForApi();

        // Request code 1 is the only value for which handleUser also writes the new members into
        // the local cache.
        handleUser(userIds, broadcastId, 1);
    }

    protected void handleUser(final String userId, final String broadcastId, final int request) {
        Log.e("LOG", "userid: " + userId + ", broadcast id: " + broadcastId + ", request: " + request);

        // Progress stays visible until a failure path or the cache update's callback hides it.
        handleProgress(true);

        BroadcastSpice.HandleUser spice = new BroadcastSpice.HandleUser(userId, broadcastId, request);
        spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                handleProgress(false);
                Utils.onFailedUniversal(null, getActivity());
            }

            @Override
            public void onRequestSuccess(BaseModel data) {
                super.onRequestSuccess(data);

                // 2000 is the code handled as success; any other code shows the generic error
                // together with the code.
                if (data.getCode() == 2000) {
                    List<String> ids = new ArrayList<>();

                    for (ContactFromAddressBook item : selectedUsers) {
                        ids.add(item.phoneId);
                    }

                    if (request == 1) {
                        // The local cache is updated only after the server has accepted the
                        // request, using the ids of the contacts selected when the response
                        // arrives.
                        BroadcastCacheSpice.AddMembers spice = new BroadcastCacheSpice.AddMembers(getActivity(), broadcast, ids);
                        offlineSpiceManager.execute(spice, new CustomSpiceListener<Integer>() {
                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                super.onRequestFailure(spiceException);
                                handleProgress(false);
                            }

                            @Override
                            public void onRequestSuccess(Integer integer) {
                                super.onRequestSuccess(integer);

                                // The instanceof check lets the fragment run under other
                                // activities; only ManageBroadcastMembersActivity gets a refresh
                                // call.
                                if (getActivity() != null && getActivity() instanceof ManageBroadcastMembersActivity) {
                                    ((ManageBroadcastMembersActivity) getActivity()).refresh();
                                }

                                handleProgress(false);
                            }
                        });
                    }

                    // Sent straight after the cache update starts, without waiting for it to
                    // finish.
                    Utils.sendBroadcastWithoutData("CHANGE_BROADCAST_USERS", getActivity());
                } else {
                    handleProgress(false);
                    String msg = getActivity().getString(R.string.e_something_went_wrong);
                    Utils.onFailedUniversal(msg, getActivity(), data.getCode(), false);
                }
            }
        });
    }


    /**
     * Replaces the adapter rows, shows the empty label only when the adapter ends up with 0 rows,
     * and then copies the adapter's data into allData. Any exception inside is caught, and nothing
     * else happens.
     */
    public void setData(List<ContactFromAddressBook> data) {
        try {
            adapter.clearData();
            adapter.addData(data);

            if (adapter.getCount() == 0) {
                noItems.setVisibility(View.VISIBLE);
            } else {
                noItems.setVisibility(View.GONE);
            }

            allData.clear();
            allData.addAll(adapter.getData());
        } catch (Exception e) {
        }
    }

    /**
     * Sets the label to the grey prefix alone; used when the view is set up and again by
     * clearSelected.
     */
    private void setInitialTextToTxtUsers() {
        String selectedUsers = getActivity().getString(R.string.selected_users);
        Spannable span = new SpannableString(selectedUsers);
        span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.devil_gray)), 0, selectedUsers.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtUsers.setText(span);
    }

    public void getUsers(boolean sync) {
        // Asks the offline cache for contacts outside this broadcast; only the success callback is
        // overridden here, and it passes the raw list to setData.
        BroadcastCacheSpice.GetNonMembers spice = new BroadcastCacheSpice.GetNonMembers(getActivity(), broadcast, sync);
        offlineSpiceManager.execute(spice, new CustomSpiceListener<List>() {

            @Override
            public void onRequestSuccess(List result) {
                super.onRequestSuccess(result);
                setData(result);
            }
        });
    }

    public void clearSelected() {
        // Resets the selection list and the label together, so the next onChange starts from an
        // empty list.
        selectedUsers.clear();
        setInitialTextToTxtUsers();
    }
}
