package com.callabex.world.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.callabex.world.R;
import com.callabex.world.chat.extendables.BaseActivity;

/**
 * Base of the settings screens: a title and a list of named items. A screen names its items with
 * setArrayOfItems; populateLinear draws them and setClickListener acts on one of them.
 */
public class SettingsBaseActivity extends BaseActivity {

    /**
     * Names of the items, in the order they are shown.
     */
    protected String[] namesOfItem = new String[0];

    private LinearLayout insideScroll;
    private TextView screenTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_base);
        findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        screenTitle = (TextView) findViewById(R.id.settingsTitle);
        insideScroll = (LinearLayout) findViewById(R.id.settingsItems);
    }

    /**
     * Replaces the items and draws them again.
     */
    protected void setArrayOfItems(String[] items) {
        namesOfItem = items;
        insideScroll.removeAllViews();
        populateLinear(insideScroll);
    }

    protected void setScreenTitle(String title) {
        screenTitle.setText(title);
    }

    /**
     * Adds one plain row per item; tapping a row calls setClickListener with its name and no switch.
     */
    protected void populateLinear(LinearLayout insideScroll) {
        for (final String item : namesOfItem) {
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.item_settings_row, insideScroll, false);
            row.setText(item);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setClickListener(item, null);
                }
            });
            insideScroll.addView(row);
        }
    }

    /**
     * Called for the item with the given name; switchItem is its switch, or null for a plain row.
     * The screens override it.
     */
    protected void setClickListener(String name, Switch switchItem) {
    }
}
