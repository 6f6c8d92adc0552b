/*
 * Shows a profile step after registration where the user sets a display name and avatar before
 * entering the app. onCreate wires the views and, when a "user" extra is present, fills the name
 * and avatar from it. Every onResume reloads the avatar from Helper.getUserImage() through
 * onClosed. Name edits go to the server through updateName and change the label only when the
 * server accepts them. gotoNextScreen requires a non-empty name, records the registration state
 * and sends the user either to data import or to the main screen.
 */
package com.callabex.world.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.api.robospice.UserSpice;
import com.callabex.world.chat.dialogs.AppDialog;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.lazy.ImageLoaderSpice;
import com.callabex.world.chat.listeners.OnImageDisplayFinishListener;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.utils.Helper;
import com.callabex.world.chat.utils.Utils;
import com.callabex.world.settings.ImportDataActivity;

import java.io.File;

/**
 * PostRegistrationActivity is displaying screen after registration confirmed successfully
 * with username set and user avatar
 */
public class PostRegistrationActivity extends BaseActivity implements View.OnClickListener {

    private ImageView profileImage;
    private TextView profileName;
    /**
     * Avatar id last read from Helper.getUserImage(); it starts null, so the first onClosed call
     * always assigns it.
     */
    private String imageId;
    /**
     * Overlay shown while an image or request is loading; each image load hides it again in its
     * finish callback, whether or not the load succeeded.
     */
    private FrameLayout mLoadingLayout;

    /**
     * Starts the screen without a "user" extra, so setData is skipped and the avatar comes only
     * from the onResume reload.
     */
    public static void openPostRegistrattionActivity(Context context){
        Intent intent = new Intent(context, PostRegistrationActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_registration);

        findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        profileImage = (ImageView) findViewById(R.id.profileImage);
        profileName = (TextView) findViewById(R.id.profileName);
        mLoadingLayout = (FrameLayout) findViewById(R.id.loadingLayout);
        // Hidden at first; setData and onClosed show it again only while an image is loading.
        mLoadingLayout.setVisibility(View.GONE);
        // Placeholder until an image load replaces it.
        profileImage.setImageResource(R.drawable.default_user_image);

        findViewById(R.id.addPhoto).setOnClickListener(this);
        findViewById(R.id.nextReg).setOnClickListener(this);

        // The edit dialog is prefilled with the current label text; the label keeps its old text
        // until updateName gets a success code.
        profileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDialog dialog = new AppDialog(getActivity(), false);
                dialog.setEditDialog(getString(R.string.enter_your_name_), profileName.getText().toString(), new AppDialog.EditDialogListener() {
                    @Override
                    public void onYes(Dialog d, String value) {
                        updateName(value);
                    }
                });
            }
        });

        if (getIntent().hasExtra("user")) {
            setData((User) getIntent().getParcelableExtra("user"));
        }
    }

    /**
     * Prefers the full image over the thumbnail; when both are empty the default picture stays and
     * the overlay stays hidden. The spice manager is set on the loader before each displayImage
     * call.
     */
    private void setData(User user) {
        profileName.setText(user.firstname);
        if (!TextUtils.isEmpty(user.image)) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            getImageLoader().setSpiceManager(spiceManager);
            getImageLoader().displayImage(profileImage, user.image, ImageLoaderSpice.DEFAULT_USER_IMAGE, new OnImageDisplayFinishListener() {
                @Override
                public void onFinish(boolean isSuccess) {
                    mLoadingLayout.setVisibility(View.GONE);
                }
            });
        } else if (!TextUtils.isEmpty(user.image_thumb)) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            getImageLoader().setSpiceManager(spiceManager);
            getImageLoader().displayImage(profileImage, user.image_thumb, ImageLoaderSpice.DEFAULT_USER_IMAGE, new OnImageDisplayFinishListener() {
                @Override
                public void onFinish(boolean isSuccess) {
                    mLoadingLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    private Context getActivity() {
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate as well as when returning from other screens, so the avatar is
        // reloaded on every resume.
        onClosed();
        SpikaEnterpriseApp.deleteSamsungPathImage();
    }

    public void onClosed() {
        // The net effect is that imageId always ends up equal to Helper.getUserImage().
        if (!Helper.getUserImage().equals(imageId)) {
            imageId = Helper.getUserImage();
        }
        // The image is reloaded even when the id has not changed.
        mLoadingLayout.setVisibility(View.VISIBLE);
        getImageLoader().setSpiceManager(spiceManager);
        getImageLoader().displayImage(profileImage, imageId, ImageLoaderSpice.DEFAULT_USER_IMAGE, new OnImageDisplayFinishListener() {
            @Override
            public void onFinish(boolean isSuccess) {
                mLoadingLayout.setVisibility(View.GONE);
            }
        });
    }

    private void updateName(final String value) {
        handleProgress(true);
        // Only the first name is editable here, so the update sends an empty last name.
        final String lastName = "";
        UserSpice.UpdateUserFirstNameAndLastName updateUserName = new UserSpice.UpdateUserFirstNameAndLastName(value, lastName);
        spiceManager.execute(updateUserName, new CustomSpiceListener<BaseModel>() {
            @Override
            public void onRequestFailure(SpiceException exception) {
                super.onRequestFailure(exception);
                handleProgress(false);
                // A transport failure passes a null message, unlike the server-error branch below.
                Utils.onFailedUniversal(null, getActivity());
            }

            @Override
            public void onRequestSuccess(BaseModel result) {
                super.onRequestSuccess(result);
                handleProgress(false);
                // The server reports success with code 2000; only then are the label and the
                // stored "firstname" preference updated. Any other code is shown as text from
                // Helper.errorDescriptions.
                if (result.getCode() == 2000) {
                    profileName.setText(value);
                    SpikaEnterpriseApp.getSharedPreferences().setCustomString("firstname", value);
                } else {
                    Utils.onFailedUniversal(Helper.errorDescriptions(getActivity(), result.getCode()), getActivity());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextReg:
                gotoNextScreen();
                break;
            case R.id.addPhoto:
                showDialog();
                break;
        }
    }

    private void gotoNextScreen() {
        String name = profileName.getText().toString();
        // An empty name shows a failure dialog and keeps the user on this screen.
        if (TextUtils.isEmpty(name)) {
            AppDialog alertDialog = new AppDialog(getActivity(), false);
            alertDialog.setFailed(getString(R.string.please_enter_your_name), -1);
        } else {
            // Stores the register value 6666 before leaving, so it is set on both branches below.
            SpikaEnterpriseApp.getSharedPreferences().setRegister(6666);
            // Checks for TEMP.sql in OneTime/Backup under external storage; if it exists the user
            // goes to the import screen instead of MainActivity.
            File file = new File(Environment.getExternalStorageDirectory()+ "/OneTime/Backup", "TEMP.sql");
            if (file.exists()) {
                ImportDataActivity.openImportDataActivity(this);
                // finish on both branches removes this screen, so Back does not return to it.
                finish();
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }

    }

    private void showDialog() {
        AppDialog dialog = new AppDialog(getActivity(), false);
        // Opens the camera or gallery chooser for the profile photo.
        dialog.choseCamGalleryProfile();
    }
}
