/*
 * Shows one broadcast passed in the launch intent: its title, a profile fragment kept under a
 * fixed tag, and a Members button that opens the member screen for it. While the activity lives, a
 * local receiver on actionRefreshBroadcasts keeps the title and the held broadcast's name current;
 * it is registered in onCreate and unregistered in onDestroy. setChangeImage updates the held
 * broadcast's picture ids, so a Members screen opened afterwards receives them.
 */
package com.callabex.world.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.callabex.world.R;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.fragments.ProfileBroadcastFragment;
import com.callabex.world.chat.models.Broadcast;

/**
 * Profile of a broadcast (ProfileBroadcastFragment: name and picture); "Members" opens
 * ManageBroadcastMembersActivity for it.
 */
public class ProfileBroadcastActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "profileBroadcast";

    private Broadcast broadcast;

    /**
     * A rename (actionRefreshBroadcasts with the new name) renames the title too.
     */
    private BroadcastReceiver renameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents on this action that carry no name leave the title alone.
            if (intent.hasExtra("name")) {
                broadcast.name = intent.getStringExtra("name");
                ((TextView) findViewById(R.id.broadcastTitle)).setText(broadcast.name);
            }
        }
    };

    public static void start(Context context, Broadcast broadcast) {
        Intent intent = new Intent(context, ProfileBroadcastActivity.class);
        intent.putExtra("broadcast", broadcast);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_broadcast);
        broadcast = getIntent().getParcelableExtra("broadcast");
        // Without a broadcast the screen ends before any view or receiver is set up.
        if (broadcast == null) {
            finish();
            return;
        }
        findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.broadcastTitle)).setText(broadcast.name);
        // Registered only once broadcast is known to be non-null, since the receiver writes to it.
        LocalBroadcastManager.getInstance(this).registerReceiver(renameReceiver, new IntentFilter("actionRefreshBroadcasts"));
        findViewById(R.id.membersBroadcast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageBroadcastMembersActivity.start(ProfileBroadcastActivity.this, broadcast);
            }
        });
        // Only on first creation; after a restore the fragment manager brings back the tagged
        // fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, ProfileBroadcastFragment.newInstance(broadcast), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the manager would keep holding the
        // receiver, and through it this activity, after it is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(renameReceiver);
        super.onDestroy();
    }

    /**
     * The broadcast got a new picture (file ids of the image and its thumb).
     */
    public void setChangeImage(String image, String thumb) {
        // Only the held copy changes; it is the one the Members button hands on.
        broadcast.image = image;
        broadcast.image_thumb = thumb;
    }
}
