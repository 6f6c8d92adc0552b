/*
 * Shows a broadcast's name and image, and lets the user rename it or choose a new photo. The
 * broadcast is read from the arguments in onCreateView. Tapping the name opens an edit dialog
 * whose confirmation calls updateBroadcastName; on code 2000 that method updates the label and
 * sends the local broadcast "actionRefreshBroadcasts" with the new name. Helper's room thumb id
 * holds the image state: it is set to the current thumb when the view is built, checked in
 * onResume to pick up an image chosen through the photo dialog, and set to "" in onDestroy.
 */
package com.callabex.world.chat.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.ProfileBroadcastActivity;
import com.callabex.world.chat.api.robospice.BroadcastSpice;
import com.callabex.world.chat.dialogs.AppDialog;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.extendables.CustomFragment;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.lazy.ImageLoaderSpice;
import com.callabex.world.chat.listeners.OnImageDisplayFinishListener;
import com.callabex.world.chat.models.Broadcast;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.utils.Helper;
import com.callabex.world.chat.utils.Utils;

public class ProfileBroadcastFragment extends CustomFragment implements View.OnClickListener {

    private FrameLayout loadingLayout;
    private Broadcast broadcast;
    private TextView profileName;
    View addPhotoButton;
    public ImageView profileImage;

    /**
     * The broadcast is stored under "broadcast", the key setData reads back.
     */
    public static ProfileBroadcastFragment newInstance(Broadcast broadcast) {
        ProfileBroadcastFragment profileBroadcastFragment = new ProfileBroadcastFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("broadcast", broadcast);
        profileBroadcastFragment.setArguments(bundle);
        return profileBroadcastFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile_broadcast, container, false);

        // Must run before broadcast.name and broadcast.image_thumb are read below.
        setData(getArguments());

        addPhotoButton = rootView.findViewById(R.id.addPhoto);
        addPhotoButton.setOnClickListener(this);

        profileName = (TextView) rootView.findViewById(R.id.profileName);
        profileName.setText(broadcast.name);

        profileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppDialog nameDialog = new AppDialog(getActivity(), false);
                // The dialog opens with the current name filled in; confirming sends the edited
                // text to updateBroadcastName.
                nameDialog.setEditDialog("Enter your name:", broadcast.name, new AppDialog.EditDialogListener() {
                    @Override
                    public void onYes(final Dialog dialog, final String name) {
                        updateBroadcastName(name);
                    }
                });
            }
        });

        loadingLayout = (FrameLayout) rootView.findViewById(R.id.loadingLayout);
        profileImage = (ImageView) rootView.findViewById(R.id.profileImage);

        // Records the thumb being shown so onResume can tell whether Helper later holds a
        // different one.
        Helper.setRoomThumbId(broadcast.image_thumb);

        // The loading overlay is hidden when display finishes, whether or not it succeeded.
        getImageLoader().displayImage(profileImage,
                broadcast.image_thumb, ImageLoaderSpice.DEFAULT_GROUP_IMAGE,
                new OnImageDisplayFinishListener() {
                    @Override
                    public void onFinish(boolean success) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                });

        return rootView;
    }

    private void updateBroadcastName(final String name) {
        handleProgress(true);

        // Only the id, as a string, and the new name are supplied; the two remaining arguments are
        // null.
        BroadcastSpice.UpdateBroadcast spice = new BroadcastSpice.UpdateBroadcast(String.valueOf(broadcast.id), name, null, null);
        spiceManager.execute(spice, new CustomSpiceListener<BaseModel>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                handleProgress(false);
                Utils.onFailedUniversal(null, getActivity());
            }

            @Override
            public void onRequestSuccess(BaseModel data) {
                super.onRequestSuccess(data);
                // Progress is hidden before the code is checked, so both outcomes clear it.
                handleProgress(false);

                if (data.getCode() == 2000) {
                    profileName.setText(name);

                    Intent inBroadcast = new Intent();
                    inBroadcast.setAction("actionRefreshBroadcasts");
                    inBroadcast.putExtra("name", name);
                    // LocalBroadcastManager delivers this only to receivers inside the app.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(inBroadcast);
                } else {
                    Utils.onFailedUniversal(null, getActivity(), data.getCode(), false);
                }
            }
        });
    }

    /**
     * A null bundle leaves broadcast unchanged.
     */
    public void setData(Bundle bundle) {
        if (bundle != null) {
            broadcast = bundle.getParcelable("broadcast");
        }
    }

    @Override
    public void onClick(View view) {
        // Only the add-photo view is handled; other ids fall through with no action.
        switch (view.getId()) {
            case R.id.addPhoto:
                showDialog();
                break;
        }
    }

    private void showDialog() {
        AppDialog dialog = new AppDialog(getActivity(), false);
        // The dialog gets the broadcast id as a string; a new image comes back to this screen
        // through Helper's thumb id, which onResume checks.
        dialog.choseCamGalleryBroadcastUpdate(String.valueOf(broadcast.id));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the shared thumb id keeps a later screen from seeing this broadcast's value.
        Helper.setRoomThumbId("");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The thumb ids are compared by reference with !=. A non-empty Helper id that differs
        // triggers a reload; an empty one is skipped.
        if (Helper.getRoomThumbId() != broadcast.image_thumb) {
            if (!Helper.getRoomThumbId().isEmpty()) {

                loadingLayout.setVisibility(View.VISIBLE);
                // Storing the new thumb on the broadcast makes later resumes compare against it.
                broadcast.image_thumb = Helper.getRoomThumbId();

                getImageLoader().displayImage(profileImage,
                        broadcast.image_thumb, ImageLoaderSpice.DEFAULT_GROUP_IMAGE,
                        new OnImageDisplayFinishListener() {
                            @Override
                            public void onFinish(boolean success) {
                                loadingLayout.setVisibility(View.GONE);
                            }
                        });

                ((ProfileBroadcastActivity) getActivity()).setChangeImage(Helper.getRoomThumbId(), Helper.getRoomThumbId());
            }

        }
        // Runs on every resume, whether or not the image changed.
        SpikaEnterpriseApp.deleteSamsungPathImage();
    }

}
