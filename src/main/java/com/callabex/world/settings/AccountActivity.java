/*
 * Lists two entries and opens the matching screen when one is chosen.
 */
package com.callabex.world.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;

import com.callabex.world.R;

/**
 * Account settings: change my number and the block list.
 */
public class AccountActivity extends SettingsBaseActivity {

    /**
     * Started from the given context with no extras.
     */
    public static void openAccountActivity(Context context) {
        Intent intent = new Intent(context, AccountActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(getString(R.string.account));
        setArrayOfItems(new String[]{getString(R.string.change_my_number), getString(R.string.block_list)});
    }

    /**
     * The choice is matched by its shown text, so these names must be the same strings passed to
     * setArrayOfItems in onCreate; any other name opens nothing.
     */
    @Override
    protected void setClickListener(String name, Switch switchItem) {
        if (name.equals(getString(R.string.change_my_number))) {
            ChangeMyNumberActivity.openChangeMyNumberActivity(this);
        } else if (name.equals(getString(R.string.block_list))) {
            BlockListActivity.openBlockListActivity(this);
        }
    }
}
