/*
 * Takes one broadcast from the launch intent, closing at once without it, and hosts the
 * member-invite fragment under a fixed tag; both the Invite button and refresh() reach that
 * fragment by looking it up through the tag.
 */
package com.callabex.world.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.callabex.world.R;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.fragments.InviteBroadcastMember;
import com.callabex.world.chat.models.Broadcast;

/**
 * Invites favourites into a broadcast (InviteBroadcastMember lists the non-members); "Invite"
 * sends the chosen ones.
 */
public class ManageBroadcastMembersActivity extends BaseActivity {

    /**
     * This tag is the only link between the activity and its fragment; the add, the Invite click
     * and refresh all depend on it matching.
     */
    private static final String FRAGMENT_TAG = "inviteBroadcastMember";

    private Broadcast broadcast;

    /**
     * The extra key "broadcast" must match the one onCreate reads, or the screen finishes at once.
     */
    public static void start(Context context, Broadcast broadcast) {
        Intent intent = new Intent(context, ManageBroadcastMembersActivity.class);
        intent.putExtra("broadcast", broadcast);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_broadcast_members);
        broadcast = getIntent().getParcelableExtra("broadcast");
        // A launch without the extra ends the screen before any button is wired.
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
        findViewById(R.id.inviteBroadcastMembers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteBroadcastMember fragment = getInviteFragment();
                if (fragment != null) {
                    fragment.invite(String.valueOf(broadcast.id));
                }
            }
        });
        // Only on first creation: after a restore the fragment manager brings back the tagged
        // fragment itself, and adding again would put a second one into the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, InviteBroadcastMember.newInstance(broadcast), FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Returns null while no fragment with the tag is attached, which both callers check.
     */
    private InviteBroadcastMember getInviteFragment() {
        return (InviteBroadcastMember) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
    }

    /**
     * After an invitation: the selection is cleared and the non-members are read again from the
     * database, so the new members leave the list.
     */
    public void refresh() {
        InviteBroadcastMember fragment = getInviteFragment();
        if (fragment != null) {
            fragment.clearSelected();
            fragment.getUsers(true);
        }
    }
}
