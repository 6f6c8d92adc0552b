/*
 * Shows a header and a radio group with one button per font size, each button drawn in its own
 * size. Checking a button looks up its name in namesOfItem and stores the size at the same index
 * as Preferences.FONT_SIZE; the stored value is read back through getFontSizeInInt to check the
 * current button.
 */
package com.callabex.world.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.callabex.world.R;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.utils.Preferences;

/**
 * Chat settings: the font size of the lists and profiles, kept as Preferences.FONT_SIZE (sp).
 */
public class ChatSettingsActivity extends SettingsBaseActivity {

    /**
     * Font sizes in sp, in the order of the items.
     */
    private static final int[] FONT_SIZES = {14, 16, 18, 20};
    /**
     * Indexed in step with FONT_SIZES and namesOfItem, so all three must keep the same length and
     * order.
     */
    private static final int[] BUTTON_IDS = {R.id.fontSmall, R.id.fontNormal, R.id.fontLarge, R.id.fontExtraLarge};

    public static void openChatSettingsActivity(Context context) {
        Intent intent = new Intent(context, ChatSettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(getString(R.string.chat_settings));
        setArrayOfItems(new String[]{getString(R.string.font_small), getString(R.string.font_normal),
                getString(R.string.font_large), getString(R.string.font_extra_large)});
    }

    /**
     * One radio button per size; the stored size is checked (none while no size was chosen).
     */
    @Override
    protected void populateLinear(LinearLayout insideScroll) {
        TextView header = (TextView) getLayoutInflater().inflate(R.layout.item_settings_row, insideScroll, false);
        header.setText(getString(R.string.font_size));
        header.setTextColor(getResources().getColor(R.color.devil_gray));
        insideScroll.addView(header);
        int current = SpikaEnterpriseApp.getSharedPreferences().getFontSizeInInt();
        RadioGroup group = new RadioGroup(this);
        // Left padding of 16 dp turned into pixels: at a density of 2.0 this is 32 px.
        group.setPadding(Math.round(16 * getResources().getDisplayMetrics().density), 0, 0, 0);
        for (int i = 0; i < namesOfItem.length; i++) {
            RadioButton button = new RadioButton(this);
            button.setId(BUTTON_IDS[i]);
            button.setText(namesOfItem[i]);
            button.setTextSize(FONT_SIZES[i]);
            // The tag carries the item name so the listener can hand it to setClickListener.
            button.setTag(namesOfItem[i]);
            group.addView(button);
            // Checked before the listener is attached, so restoring the stored size does not write
            // it again; a stored size not in FONT_SIZES checks no button.
            if (FONT_SIZES[i] == current) {
                button.setChecked(true);
            }
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Only the newly checked button acts, not the one the group unchecks.
                        setClickListener((String) buttonView.getTag(), null);
                    }
                }
            });
        }
        insideScroll.addView(group);
    }

    /**
     * A name matching no item stores nothing; with repeated names the last match wins.
     */
    @Override
    protected void setClickListener(String name, Switch switchItem) {
        for (int i = 0; i < namesOfItem.length; i++) {
            if (namesOfItem[i].equals(name)) {
                SpikaEnterpriseApp.getSharedPreferences().setCustomInt(Preferences.FONT_SIZE, FONT_SIZES[i]);
            }
        }
    }
}
