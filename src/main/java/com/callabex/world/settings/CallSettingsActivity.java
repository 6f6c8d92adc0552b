/*
 * Settings screen with a single do-not-disturb switch, kept as the boolean PREFS_DISABLE_WEBRTC in
 * the app's shared preferences. onCreate hands the one item name and the title to the base class.
 * populateLinear builds a row for each name equal to the do-not-disturb label, and each toggle of
 * its switch goes back through setClickListener, which saves the new state.
 */
package com.callabex.world.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.callabex.world.R;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;

/**
 * class for call settings activity
 */
public class CallSettingsActivity extends SettingsBaseActivity {

    public static void openCallSettingsActivity(Context context) {
        Intent intent = new Intent(context, CallSettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setArrayOfItems(new String[]{getString(R.string.do_not_disturb)});
        setScreenTitle(getString(R.string.call_settings));
    }

    @Override
    protected void populateLinear(LinearLayout insideScroll) {
        for (String item : namesOfItem) {
            if (item.equals(getString(R.string.do_not_disturb))) {
                View view = getLayoutInflater().inflate(R.layout.item_save_incoming_media, insideScroll, false);
                TextView tv = (TextView) view.findViewById(R.id.itemName);
                tv.setText(item);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                Switch switchItem = (Switch) view.findViewById(R.id.switchSaveIncoming);
                // The tag carries the item name so the change listener can tell setClickListener
                // which setting was toggled.
                switchItem.setTag(item);
                // The saved state is applied before the listener is attached, so restoring it does
                // not write the preference again.
                switchItem.setChecked(SpikaEnterpriseApp.getSharedPreferences().getCustomBoolean("PREFS_DISABLE_WEBRTC"));
                switchItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        String name = (String) buttonView.getTag();
                        setClickListener(name, (Switch) buttonView);
                    }
                });
                insideScroll.addView(view);
            }
        }
    }

    @Override
    protected void setClickListener(String name, Switch switchItem) {
        // Any other name, or a null switch, is ignored.
        if (name.equals(getString(R.string.do_not_disturb)) && switchItem != null) {
            SpikaEnterpriseApp.getSharedPreferences().setCustomBoolean("PREFS_DISABLE_WEBRTC", switchItem.isChecked());
        }
    }
}
