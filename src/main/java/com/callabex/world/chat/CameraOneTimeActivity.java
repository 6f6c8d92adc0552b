/*
 * Opening the screen either only shows a shared image or launches the camera or the gallery
 * picker. The picker's result comes back through onActivityResult, which writes the picture to the
 * temporary image file and starts the upload. When the upload succeeds, a second request follows.
 * It is updateBroadcast when onCreate found a BroadcastId extra, and updateUser otherwise. The
 * progress indicator is switched on once in upload and off at the end of each path. A failed step
 * reports through Utils.onFailedUniversal and leaves the screen open; only a confirmed update or a
 * cancelled pick closes it.
 */
package com.callabex.world.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.api.robospice.BroadcastSpice;
import com.callabex.world.chat.api.robospice.FileSpice;
import com.callabex.world.chat.api.robospice.UserSpice;
import com.callabex.world.chat.dialogs.AppDialog;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.UploadFileResult;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.utils.Helper;
import com.callabex.world.chat.utils.Logger;
import com.callabex.world.chat.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Picture screen. With "IntentType" "ShareIntent" it shows the image shared into the app
 * (Intent.EXTRA_STREAM). With "Camera" or "Gallery" (AppDialog's picture choice) it takes a picture
 * from the camera or picks one from the gallery, uploads it, and makes it the user's picture, or,
 * with a "BroadcastId" extra, the picture of that broadcast; then it closes.
 */
public class CameraOneTimeActivity extends BaseActivity {

    /**
     * Compared with the IntentType extra; any other value, including none, leads to a picker.
     */
    public static final String SHARE_INTENT = "ShareIntent";
    /**
     * Request codes tell the two pickers apart in onActivityResult; only REQUEST_CAMERA may take
     * the picture from the "data" extra.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    /**
     * Null when the extra is absent, which makes a successful upload change the user's picture
     * instead of a broadcast's.
     */
    private String broadcastId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_one_time);
        findViewById(R.id.goBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String type = getIntent().getStringExtra(AppDialog.EXTRA_INTENT_TYPE);
        broadcastId = getIntent().getStringExtra(AppDialog.EXTRA_BROADCAST_ID);
        // The share branch launches nothing and uploads nothing; it only displays the stream, if
        // there is one.
        if (SHARE_INTENT.equals(type)) {
            ((TextView) findViewById(R.id.cameraTitle)).setText(getString(R.string.share_image));
            Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                ((ImageView) findViewById(R.id.cameraImage)).setImageURI(imageUri);
            }
        } else if (savedInstanceState == null) {
            // Reached only on first creation, so a recreated screen does not launch a second
            // picker and waits for the pending result.
            Intent intent;
            int requestCode;
            // Any type other than Gallery, including a missing one, opens the camera.
            if (AppDialog.TYPE_GALLERY.equals(type)) {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                requestCode = REQUEST_GALLERY;
            } else {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                requestCode = REQUEST_CAMERA;
            }
            // With no app to handle the intent, Android throws ActivityNotFoundException, a
            // RuntimeException; it is reported and the screen stays open.
            try {
                startActivityForResult(intent, requestCode);
            } catch (RuntimeException e) {
                Utils.onFailedUniversal(null, this, 0, true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result closes the screen without an error.
        if (resultCode != Activity.RESULT_OK || data == null) {
            finish();
            return;
        }
        // The picture is written to the temporary image file, which the calling screens delete
        // when they come back.
        File file = new File(SpikaEnterpriseApp.getSamsungImagePath());
        boolean saved = false;
        // The capture intent sets no EXTRA_OUTPUT, so camera apps return the picture as a Bitmap
        // under "data"; a gallery result, or a camera that returns a URI, is copied from
        // data.getData() instead.
        if (requestCode == REQUEST_CAMERA && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            saved = saveBitmap((Bitmap) data.getExtras().get("data"), file);
        } else if (data.getData() != null) {
            saved = saveUri(data.getData(), file);
        }
        // Only a picture that was written is shown and uploaded.
        if (saved) {
            ((ImageView) findViewById(R.id.cameraImage)).setImageURI(Uri.fromFile(file));
            upload(file);
        } else {
            Utils.onFailedUniversal(null, this, 0, true);
        }
    }

    private boolean saveBitmap(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Overwrites the file as JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return true;
        } catch (Exception e) {
            Logger.custom("e", "LOG", "cannot save the picture: " + e.getMessage());
            return false;
        }
    }

    private boolean saveUri(Uri uri, File file) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            // ContentResolver.openInputStream can return null, which counts as a failed save.
            if (in == null) {
                return false;
            }
            Utils.copyStream(in, new FileOutputStream(file));
            // An empty copy counts as a failure too, so no empty file is uploaded.
            return file.length() > 0;
        } catch (Exception e) {
            Logger.custom("e", "LOG", "cannot read the picture: " + e.getMessage());
            return false;
        }
    }

    private void upload(File file) {
        // Stays on through the upload and the following update request.
        handleProgress(true);
        spiceManager.execute(new FileSpice.UploadFile(file), new CustomSpiceListener<UploadFileResult>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                handleProgress(false);
                Utils.onFailedUniversal(null, CameraOneTimeActivity.this, 0, true);
            }

            @Override
            public void onRequestSuccess(UploadFileResult result) {
                super.onRequestSuccess(result);
                // Success needs code 2000 and a non-empty file id. The progress indicator is left
                // on because another request follows.
                if (result.getCode() == 2000 && !TextUtils.isEmpty(result.getFileId())) {
                    if (broadcastId != null) {
                        updateBroadcast(result.getFileId());
                    } else {
                        updateUser(result.getFileId());
                    }
                } else {
                    handleProgress(false);
                    Utils.onFailedUniversal(result.getMessage(), CameraOneTimeActivity.this, result.getCode(), true);
                }
            }
        });
    }

    private void updateUser(final String fileId) {
        spiceManager.execute(new UserSpice.UpdateUserImage(fileId, fileId), new CustomSpiceListener<BaseModel>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                handleProgress(false);
                Utils.onFailedUniversal(null, CameraOneTimeActivity.this, 0, true);
            }

            @Override
            public void onRequestSuccess(BaseModel result) {
                super.onRequestSuccess(result);
                handleProgress(false);
                if (result.getCode() == 2000) {
                    // The new id is stored locally only after the server confirms it.
                    Helper.setUserImage(fileId);
                    finish();
                } else {
                    Utils.onFailedUniversal(result.getMessage(), CameraOneTimeActivity.this, result.getCode(), true);
                }
            }
        });
    }

    private void updateBroadcast(final String fileId) {
        spiceManager.execute(new BroadcastSpice.UpdateBroadcast(broadcastId, null, fileId, fileId), new CustomSpiceListener<BaseModel>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                super.onRequestFailure(spiceException);
                handleProgress(false);
                Utils.onFailedUniversal(null, CameraOneTimeActivity.this, 0, true);
            }

            @Override
            public void onRequestSuccess(BaseModel result) {
                super.onRequestSuccess(result);
                handleProgress(false);
                if (result.getCode() == 2000) {
                    Helper.setRoomThumbId(fileId);
                    // MainActivity listens for this action and reloads its broadcast list.
                    Utils.sendBroadcastWithoutData("actionRefreshBroadcasts", CameraOneTimeActivity.this);
                    finish();
                } else {
                    Utils.onFailedUniversal(result.getMessage(), CameraOneTimeActivity.this, result.getCode(), true);
                }
            }
        });
    }
}
