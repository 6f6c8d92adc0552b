/*
 * Shows an explanatory row followed by the user's id from Helper.getMyId in large, centred,
 * selectable text, so it can be copied and entered on the other device.
 */
package com.callabex.world.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callabex.world.R;
import com.callabex.world.chat.utils.Helper;

/**
 * Shows the user's own code, the one another device of the user asks for.
 */
public class MultipleDeviceCodeActivity extends SettingsBaseActivity {

    public static void openMultiDeviceCodeActivity(Context context) {
        Intent intent = new Intent(context, MultipleDeviceCodeActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(getString(R.string.multiple_device_code));
        // The single item is the code itself, not a label.
        setArrayOfItems(new String[]{Helper.getMyId()});
    }

    @Override
    protected void populateLinear(LinearLayout insideScroll) {
        TextView info = (TextView) getLayoutInflater().inflate(R.layout.item_settings_row, insideScroll, false);
        info.setText(getString(R.string.multiple_device_code_info));
        insideScroll.addView(info);
        for (String item : namesOfItem) {
            TextView code = (TextView) getLayoutInflater().inflate(R.layout.item_settings_row, insideScroll, false);
            // Every code row gets the same view id; with the one item set in onCreate this id
            // stays unique in the layout.
            code.setId(R.id.myDeviceCode);
            code.setText(item);
            // 32 in the default unit of setTextSize, scaled pixels.
            code.setTextSize(32);
            code.setGravity(Gravity.CENTER_HORIZONTAL);
            code.setTextIsSelectable(true);
            insideScroll.addView(code);
        }
    }
}
