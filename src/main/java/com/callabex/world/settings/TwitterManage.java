/*
 * Builds the invitation text from the stored template, puts the user's own id in it, and offers it
 * through the system chooser to any app that accepts plain text. A short toast appears when no app
 * can be started.
 */
package com.callabex.world.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.callabex.world.R;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.utils.Helper;

/**
 * Shares the invitation text through an app the user picks (Twitter among them).
 */
public class TwitterManage {

    public static void shareToTwitter(Activity activity) {
        // The same text as the SMS and e-mail invitations.
        String messageToSend = SpikaEnterpriseApp.getSharedPreferences().getCustomString("invitation_text");
        // Each occurrence of the <user_code> placeholder becomes the user's id, and a template
        // without it passes through unchanged.
        messageToSend = messageToSend.replace("<user_code>", Helper.getMyId())
                .replace("<link>", "TODO SET REAL LINK");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, messageToSend);
        try {
            // createChooser lists the apps that handle ACTION_SEND with text/plain, under the
            // share_on_twitter title. If none can be started, ActivityNotFoundException reaches
            // the catch below.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_on_twitter)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, activity.getString(R.string.no_app_to_share_), Toast.LENGTH_SHORT).show();
        }
    }
}
