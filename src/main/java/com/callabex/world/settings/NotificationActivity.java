/*
 * Builds one row per setting, each with a switch restored from preferences. A change from the user
 * snapshots all three switches, sends them in one UpdateNotificationSettings request and, on code
 * 2000, saves the snapshot under KEYS; on a failed request or any other code the changed switch is
 * flipped back with the reverting flag raised, so the flip does not start another request, and an
 * error dialog is shown.
 */
package com.callabex.world.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.api.robospice.NotificationSettingsSpice;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.utils.Utils;

/**
 * Notification settings: private chat notifications, group notifications and the message preview.
 * A change is sent to the server at once with all three values, and kept only when the server
 * accepts it; otherwise the switch goes back.
 */
public class NotificationActivity extends SettingsBaseActivity {

    /**
     * Preference keys of the three settings, in the order of the items: "0" is off, "1" or unset on.
     */
    private static final String[] KEYS = {"notification_user", "notification_group", "notification_show_message"};

    /**
     * Filled by populateLinear in the order of KEYS; setClickListener reads every entry, so all
     * rows must exist before a change is sent.
     */
    private Switch[] switches = new Switch[KEYS.length];
    /**
     * True only while revert flips a switch, so the listener skips that change.
     */
    private boolean reverting = false;

    public static void openNotificationsActivity(Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(getString(R.string.notifications));
        setArrayOfItems(new String[]{getString(R.string.private_chat_notifications),
                getString(R.string.group_notifications), getString(R.string.show_message_preview)});
    }

    @Override
    protected void populateLinear(LinearLayout insideScroll) {
        for (int i = 0; i < namesOfItem.length; i++) {
            View view = getLayoutInflater().inflate(R.layout.item_save_incoming_media, insideScroll, false);
            ((TextView) view.findViewById(R.id.itemName)).setText(namesOfItem[i]);
            final Switch switchItem = (Switch) view.findViewById(R.id.switchSaveIncoming);
            // The whole row toggles its switch.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchItem.toggle();
                }
            });
            switchItem.setTag(namesOfItem[i]);
            // Set before the listener is attached, so showing the stored state sends nothing to
            // the server.
            switchItem.setChecked(isOn(KEYS[i]));
            switchItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!reverting) {
                        setClickListener((String) buttonView.getTag(), (Switch) buttonView);
                    }
                }
            });
            switches[i] = switchItem;
            insideScroll.addView(view);
        }
    }

    @Override
    protected void setClickListener(String name, final Switch switchItem) {
        // Read after the switch has changed, so the snapshot already holds the new value: turning
        // group notifications off with the others on sends 1, 0, 1.
        final int[] values = new int[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            values[i] = switches[i].isChecked() ? 1 : 0;
        }
        handleProgress(true);
        NotificationSettingsSpice.UpdateNotificationSettings spice =
                new NotificationSettingsSpice.UpdateNotificationSettings(values[0], values[1], values[2]);
        // The callback stores values, the snapshot taken by this call, not the switches' later
        // state.
        spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                handleProgress(false);
                revert(switchItem);
                // A null message with code 0 shows the generic error.
                Utils.onFailedUniversal(null, NotificationActivity.this, 0, false);
            }

            @Override
            public void onRequestSuccess(BaseModel result) {
                super.onRequestSuccess(result);
                handleProgress(false);
                // Only code 2000 counts as accepted; the message and code of any other reply go to
                // the error dialog.
                if (result.getCode() == 2000) {
                    for (int i = 0; i < KEYS.length; i++) {
                        // Stored as "1" or "0", the strings that isOn reads.
                        SpikaEnterpriseApp.getSharedPreferences().setCustomString(KEYS[i], String.valueOf(values[i]));
                    }
                } else {
                    revert(switchItem);
                    Utils.onFailedUniversal(result.getMessage(), NotificationActivity.this, result.getCode(), false);
                }
            }
        });
    }

    private void revert(Switch switchItem) {
        reverting = true;
        // Flips the switch back from its current state, undoing the change that sent the request.
        switchItem.setChecked(!switchItem.isChecked());
        reverting = false;
    }

    private static boolean isOn(String key) {
        return !"0".equals(SpikaEnterpriseApp.getSharedPreferences().getCustomString(key));
    }
}
