/*
 * A settings screen: it shows a live network-status line, sends each settings row to its own
 * screen, and runs chat-wide actions. The delete action asks for confirmation, calls the server,
 * and clears the local tables only when the server succeeds. The backup action copies the database
 * file to external storage. The invite flow uses the tell-a-friend dialog to open a contact
 * picker. onActivityResult then passes the picked contacts to an SMS or email composer, keyed by
 * request codes 3 and 4.
 */
package com.callabex.world.chat.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.MainActivity;
import com.callabex.world.chat.api.robospice.ChatSpice;
import com.callabex.world.chat.dialogs.AppDialog;
import com.callabex.world.chat.dialogs.AppProgressAlertDialog;
import com.callabex.world.chat.dialogs.DialogTellAFriend;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.extendables.CustomFragment;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.services.ConnectionChangeReceiver;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.utils.Helper;
import com.callabex.world.chat.utils.Utils;
import com.callabex.world.contacts.ContactFromAddressBook;
import com.callabex.world.contacts.MultiChooseContactActivity;
import com.callabex.world.settings.AccountActivity;
import com.callabex.world.settings.CallSettingsActivity;
import com.callabex.world.settings.ChatSettingsActivity;
import com.callabex.world.settings.MultipleDeviceCodeActivity;
import com.callabex.world.settings.NotificationActivity;
import com.callabex.world.settings.TwitterManage;
import com.callabex.world.sms.MySMSManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Receives the invite dialog's SMS, email and Twitter choices through DialogTellAFriend.OnSelect,
 * and every row tap through View.OnClickListener.
 */
public class SettingsFragment extends CustomFragment implements View.OnClickListener, DialogTellAFriend.OnSelect {

    /**
     * Holds the most recent invite dialog so the listener can be attached after it is created; the
     * select callbacks get the dialog as a parameter instead.
     */
    private DialogTellAFriend dialog = null;
    private AppProgressAlertDialog loadingDialog = null;
    /**
     * Rebuilds the status label each time the local broadcast "internetConnectionChangeAction"
     * arrives; it is registered in onCreateView and unregistered in onDestroy.
     */
    private BroadcastReceiver receiverChangeInternetState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setTextToState();
        }
    };

    private int numberCounter = 0;

    private TextView networkStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // The action-bar items for rooms, new chats and contact refresh are only turned off when
        // the host is MainActivity; any other host keeps its menu.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).disableCreateRoom();
            ((MainActivity) getActivity()).disableCreateNewChat();
            ((MainActivity) getActivity()).disableRefreshContact();
        }

        rootView.findViewById(R.id.tellAFriend).setOnClickListener(this);
        rootView.findViewById(R.id.account).setOnClickListener(this);
        rootView.findViewById(R.id.multipleDeviceCode).setOnClickListener(this);
        rootView.findViewById(R.id.chatSettings).setOnClickListener(this);
        rootView.findViewById(R.id.notifications).setOnClickListener(this);
        rootView.findViewById(R.id.backupAllChats).setOnClickListener(this);
        rootView.findViewById(R.id.deleteAllChats).setOnClickListener(this);
        rootView.findViewById(R.id.callSettings).setOnClickListener(this);
        networkStatus = (TextView) rootView.findViewById(R.id.networkStatus);
        // Fills the label once from the stored connection type, so it is correct before any change
        // broadcast arrives.
        setTextToState();
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(receiverChangeInternetState, new IntentFilter("internetConnectionChangeAction"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverChangeInternetState);
        super.onDestroy();
    }

    /**
     * The label stays as it is when the view is not yet bound, or when the stored value matches
     * none of the three connection constants.
     */
    private void setTextToState() {
        if (networkStatus != null) {
            switch (SpikaEnterpriseApp.getSharedPreferences().getCustomInt("PREFS_CONNECTION_TYPES")) {
                case ConnectionChangeReceiver.CONNECTION_NONE: {
                    networkStatus.setText(getDisconnectedString());
                    break;
                }
                case ConnectionChangeReceiver.CONNECTION_MOBILE: {
                    networkStatus.setText(getConnectedString(getActivity().getString(R.string.mobile)));
                    break;
                }
                case ConnectionChangeReceiver.CONNECTION_WIFI: {
                    networkStatus.setText(getConnectedString(getActivity().getString(R.string.wifi)));
                    break;
                }
            }
        }
    }

    /**
     * Only the middle "disconnected" part is colored red. The prefix and the closing parenthesis
     * keep the view's default color. For example, a 16-character prefix and a 12-character word
     * give a span of 16 to 28, and the ")" at index 28 is left uncolored.
     */
    private Spannable getDisconnectedString() {
        String gray = getActivity().getString(R.string.network_status_);
        String red = getActivity().getString(R.string.disconnected);
        String end = ")";
        Spannable span = new SpannableString(gray + red + end);
        span.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.red_in_people_row))
                , gray.length(), gray.length() + red.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Works like the disconnected label, but colors the "connected over" text plus the connection
     * type name green. The type is wifi or mobile, passed in by setTextToState.
     */
    private Spannable getConnectedString(String type) {
        String gray = getActivity().getString(R.string.network_status_);
        String green = getActivity().getString(R.string.connected_over_) + type;
        String end = ")";
        Spannable span = new SpannableString(gray + green + end);
        span.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.green_in_people_row))
                , gray.length(), gray.length() + green.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Each settings row maps to one action by view id. Ids not listed below do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tellAFriend: {
                showTellAFriendDialog();
                break;
            }
            case R.id.account: {
                AccountActivity.openAccountActivity(getActivity());
                break;
            }
            case R.id.multipleDeviceCode: {
                MultipleDeviceCodeActivity.openMultiDeviceCodeActivity(getActivity());
                break;
            }
            case R.id.chatSettings: {
                ChatSettingsActivity.openChatSettingsActivity(getActivity());
                break;
            }
            case R.id.callSettings:{
                CallSettingsActivity.openCallSettingsActivity(getActivity());
                break;
            }
            case R.id.notifications: {
                NotificationActivity.openNotificationsActivity(getActivity());
                break;
            }
            case R.id.backupAllChats: {
                backupChats();
                break;
            }
            case R.id.deleteAllChats: {
                deleteAllChats();
                break;
            }

        }
    }

    /**
     * Builds a yes/no confirmation. Only the positive button goes on to the server call, and it
     * dismisses the dialog first.
     */
    private void deleteAllChats() {
        AppDialog dialog = new AppDialog(getActivity(), false);
        dialog.setYesNo(getString(R.string.are_you_sure_), getString(R.string.yes), getString(R.string.no));
        dialog.setOnPositiveButtonClick(new AppDialog.OnPositiveButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v, Dialog d) {
                d.dismiss();
                deleteAllChatsApi();
            }
        });
    }

    /**
     * Shows progress and sends the delete request through the spice manager. Both the failure and
     * success callbacks hide the progress before doing anything else.
     */
    private void deleteAllChatsApi() {
        handleProgress(true);
        ChatSpice.DeleteAllChats spice = new ChatSpice.DeleteAllChats();
        spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {
            @Override
            public void onRequestFailure(SpiceException arg0) {
                super.onRequestFailure(arg0);
                handleProgress(false);
                Utils.onFailedUniversal(null, getActivity(), 0, false);
            }

            @Override
            public void onRequestSuccess(BaseModel result) {
                super.onRequestSuccess(result);
                handleProgress(false);

                String message = getResources().getString(R.string.e_something_went_wrong);

                // Only a non-null result with code 2000 counts as success and clears local data.
                // Any other reply keeps the local chats and reports an error.
                if (result != null && result.getCode() == 2000) {
                    deleteLocalBase();
                } else {
                    // The server's message replaces the generic text only when it is present and
                    // non-empty. The reported code falls back to 0 when there is no result at all.
                    if (result != null && !TextUtils.isEmpty(result.getMessage())) {
                        message = result.getMessage();
                    }
                    Utils.onFailedUniversal(message, getActivity(),
                            result != null ? result.getCode() : 0, false);
                }
            }
        });
    }

    /**
     * Runs after the server confirms the delete. It empties the broadcast, broadcast-member, chat,
     * chat-member, message and group tables in the host activity's DAO session, which assumes the
     * host is a BaseActivity.
     */
    private void deleteLocalBase() {
        ((BaseActivity) getActivity()).getDaoSession().getBroadcastDao().deleteAll();
        ((BaseActivity) getActivity()).getDaoSession().getBroadcastMembersDao().deleteAll();
        ((BaseActivity) getActivity()).getDaoSession().getChatDao().deleteAll();
        ((BaseActivity) getActivity()).getDaoSession().getChatMembersDao().deleteAll();
        ((BaseActivity) getActivity()).getDaoSession().getMessageDao().deleteAll();
        ((BaseActivity) getActivity()).getDaoSession().getGroupsDao().deleteAll();
        setSuccessDialog();
    }

    private void setSuccessDialog() {
        AppDialog dialog = new AppDialog(getActivity(), false);
        dialog.setInfo(getActivity().getString(R.string.chats_are_deleted_));
        // These three local broadcasts ask other screens to reload their user, room and broadcast
        // lists, which are now empty.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("actionRefreshUsers"));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("actionRefreshRoom"));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("actionRefreshBroadcasts"));
    }


    private void backupChats() {
        // The source is the DAO session's own database file, read straight from disk by its path.
        String path = ((BaseActivity) getActivity()).getDaoSession().getDatabase().getPath();
        try {
            // The target folder is created with any missing parents. The copy is always named
            // TEMP.sql, and FileOutputStream truncates it, so each backup replaces the last one.
            File folderFile = new File(Environment.getExternalStorageDirectory() + "/OneTime/Backup");

            if (!folderFile.exists()) {
                folderFile.mkdirs();
            }
            Utils.copyStream(new FileInputStream(new File(path)), new FileOutputStream(new File(folderFile, "TEMP.sql")));
            showDialog(getString(R.string.export_successfully_done_));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showDialog(getString(R.string.e_something_went_wrong));
        }
    }

    /**
     * Hides any progress indicator, then shows the message in an info dialog; backupChats uses it
     * for both the success and error outcomes.
     */
    private void showDialog(String message) {
        handleProgress(false);
        AppDialog dialog = new AppDialog(getActivity(), false);
        dialog.setInfo(message);
    }

    private void showTellAFriendDialog() {
        dialog = DialogTellAFriend.showDialog(getActivity(), true);
        dialog.setListener(this);
    }

    @Override
    public void onSmsSelect(DialogTellAFriend dialog) {
        dialog.dismiss();
        // The picker opens 320 ms after the dialog is dismissed, posted on a Handler for the
        // current thread. Request code 3 sends the result to the SMS branch of onActivityResult.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MultiChooseContactActivity.startWithResult(getActivity(), 3);
            }
        }, 320);
    }

    private void sendSmsToContacts(List<ContactFromAddressBook> contacts) {
        // The TreeSet removes duplicate numbers and sorts the rest. For example, contacts with
        // phones {"222","111"} and {"111"} give "111;222" after joining. No contacts give an empty
        // address.
        Set<String> phonesUnique = new TreeSet<>();
        for (ContactFromAddressBook item : contacts) {
            for (String phone : item.phones) {
                phonesUnique.add(phone);
            }
        }

        StringBuilder builder = new StringBuilder();
        for (String item : phonesUnique) {
            builder.append(item);
            builder.append(";");
        }

        // drop the trailing separator
        String phones = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";

        // The stored invitation template has its <user_code> placeholder replaced with the current
        // user's id, and its <link> placeholder replaced too.
        String messageToSend = SpikaEnterpriseApp.getSharedPreferences().getCustomString("invitation_text");
        messageToSend = messageToSend.replace("<user_code>", Helper.getMyId())
                .replace("<link>", "TODO SET REAL LINK");
        // The intent targets the SMS composer through the vnd.android-dir/mms-sms type. It passes
        // the joined numbers as "address" and the text as "sms_body".
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.putExtra("address", phones);
        smsIntent.putExtra("sms_body", messageToSend);
        startActivity(smsIntent);
    }

    private void sendMessage(final MySMSManager manager, final String message, final List<String> numbers) {
        if (numberCounter >= numbers.size()) {
            loadingDialog.dismiss();
            return;
        }
        Log.w("LOG", "SENDING MESSAGE TO " + numbers.get(numberCounter));
        manager.sendSMS(numbers.get(numberCounter), message, getActivity(), new MySMSManager.SMSListener() {
            @Override
            public void onSent(boolean isSuccess, String error) {
                if (numberCounter >= numbers.size()) {
                    loadingDialog.dismiss();
                    return;
                }
                if (isSuccess) {
                    Log.e("LOG", "MESSAGE SENT TO " + numbers.get(numberCounter));
                    numberCounter++;
                    sendMessage(manager, message, numbers);
                } else {
                    loadingDialog.dismiss();
                    AppDialog dialog = new AppDialog(getActivity(), false);
                    dialog.setInfo(error);
                    numberCounter = 0;
                }
            }
        });
    }


    @Override
    public void onEmailSelect(DialogTellAFriend dialog) {
        dialog.dismiss();
        // Works like the SMS path, but uses request code 4, and the extra flag asks the picker for
        // contacts with email addresses.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean hasEmail = true;
                MultiChooseContactActivity.startWithResult(getActivity(), 4, hasEmail);
            }
        }, 320);
    }

    private void sendEmailToContacts(List<ContactFromAddressBook> contacts) {
        // Emails are deduplicated and sorted the same way as phones, then copied in order into an
        // array. EXTRA_EMAIL expects the recipients as a String array.
        Set<String> emailsUnique = new TreeSet<>();
        for (ContactFromAddressBook item : contacts) {
            for (String email : item.emails) {
                emailsUnique.add(email);
            }
        }
        String[] arraysOfMails = new String[emailsUnique.size()];
        int j = 0;
        for (String item : emailsUnique) {
            arraysOfMails[j] = item;
            j++;
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, arraysOfMails);
        i.putExtra(Intent.EXTRA_SUBJECT, "OneTime");
        String messageToSend = SpikaEnterpriseApp.getSharedPreferences().getCustomString("invitation_text");
        messageToSend = messageToSend.replace("<user_code>", Helper.getMyId())
                .replace("<link>", "TODO SET REAL LINK");
        i.putExtra(Intent.EXTRA_TEXT, messageToSend);
        try {
            startActivity(Intent.createChooser(i, getActivity().getString(R.string.send_mail_)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), getString(R.string.there_are_no_email_clients_installed_), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The intent data is read only on RESULT_OK, and only if it carries a "contacts" list, so
        // a cancelled or empty pick sends nothing.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("contacts")) {
                    List<ContactFromAddressBook> contacts = data.getParcelableArrayListExtra("contacts");
                    sendSmsToContacts(contacts);
                }
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("contacts")) {
                    List<ContactFromAddressBook> contacts = data.getParcelableArrayListExtra("contacts");
                    sendEmailToContacts(contacts);
                }
            }
        }
    }

    @Override
    public void onTwitterSelect(DialogTellAFriend dialog) {
        // Unlike the SMS and email choices, this one does not dismiss the dialog before handing
        // off to the Twitter share helper.
        TwitterManage.shareToTwitter(getActivity());
    }
}
