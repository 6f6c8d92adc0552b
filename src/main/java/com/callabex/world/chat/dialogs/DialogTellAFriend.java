/*
 * Offers three ways to tell a friend, SMS, e-mail or Twitter, as clickable views in the dialog
 * layout. Each click dismisses the dialog first and then calls the matching OnSelect method,
 * passing the dialog itself. The listener is optional: with none set, a click only closes the
 * dialog. showDialog builds and shows the dialog in one step and returns it, so callers set the
 * listener on the returned instance.
 */
package com.callabex.world.chat.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.callabex.world.R;

/**
 * Asks how to tell a friend about the app: SMS, e-mail or Twitter. A choice closes the dialog and
 * hands it to the listener.
 */
public class DialogTellAFriend extends Dialog {

    /**
     * Callbacks receive the dialog instance, already dismissed, so one handler can tell which
     * dialog fired without keeping its own reference.
     */
    public interface OnSelect {
        void onSmsSelect(DialogTellAFriend dialog);

        void onEmailSelect(DialogTellAFriend dialog);

        void onTwitterSelect(DialogTellAFriend dialog);
    }

    /**
     * Null until setListener is called; each click handler checks it before calling.
     */
    private OnSelect listener;

    /**
     * @param isCancelable whether back or a touch outside closes the dialog
     */
    public DialogTellAFriend(Context context, boolean isCancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tell_a_friend);
        setCancelable(isCancelable);
        // Ties touch-outside to the same flag as back, so with false the user can leave only by
        // picking one of the three options.
        setCanceledOnTouchOutside(isCancelable);
        findViewById(R.id.tellAFriendSms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the dialog is already closing if the
                // listener opens another screen or dialog.
                dismiss();
                if (listener != null) {
                    listener.onSmsSelect(DialogTellAFriend.this);
                }
            }
        });
        findViewById(R.id.tellAFriendEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onEmailSelect(DialogTellAFriend.this);
                }
            }
        });
        findViewById(R.id.tellAFriendTwitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onTwitterSelect(DialogTellAFriend.this);
                }
            }
        });
    }

    /**
     * Creates the dialog, shows it and returns it.
     */
    public static DialogTellAFriend showDialog(Activity activity, boolean isCancelable) {
        DialogTellAFriend dialog = new DialogTellAFriend(activity, isCancelable);
        dialog.show();
        return dialog;
    }

    /**
     * Replaces any earlier listener; passing null makes the options only close the dialog.
     */
    public void setListener(OnSelect listener) {
        this.listener = listener;
    }
}
