package com.callabex.world.chat.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.callabex.world.R;

/**
 * A small dialog with a spinning progress and "Loading…", shown while a request runs; it cannot
 * be cancelled by the user.
 */
public class AppProgressAlertDialog extends Dialog {

    public AppProgressAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        setCancelable(false);
    }
}
