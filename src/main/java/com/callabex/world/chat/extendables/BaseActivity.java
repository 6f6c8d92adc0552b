package com.callabex.world.chat.extendables;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.callabex.world.R;
import com.callabex.world.chat.dialogs.AppProgressAlertDialog;
import com.callabex.world.chat.lazy.ImageLoaderSpice;
import com.callabex.world.chat.models.greendao.DaoSession;
import com.callabex.world.chat.services.robospice.CustomSpiceManager;
import com.callabex.world.chat.services.robospice.OfflineSpiceService;
import com.callabex.world.chat.services.robospice.OkHttpService;

/**
 * Base of the app's screens: the network and the offline spice managers (started and stopped with
 * the screen), the database session, the image loader, the progress dialog, and the screen in
 * front that pushes are handed to.
 */
public class BaseActivity extends Activity {

    /**
     * Spice manager for the network requests.
     */
    public SpiceManager spiceManager = new CustomSpiceManager(OkHttpService.class);
    /**
     * Spice manager for the local database work.
     */
    public SpiceManager offlineSpiceManager = new CustomSpiceManager(OfflineSpiceService.class);

    /**
     * The screen in front (resumed); null when no screen of the app is in front.
     */
    private static BaseActivity activeActivity = null;

    private AppProgressAlertDialog progressDialog;

    @Override
    protected void onStart() {
        super.onStart();
        if (!spiceManager.isStarted()) {
            spiceManager.start(this);
        }
        if (!offlineSpiceManager.isStarted()) {
            offlineSpiceManager.start(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActiveClass(getClass().getName());
    }

    @Override
    protected void onPause() {
        if (activeActivity == this) {
            activeActivity = null;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        if (offlineSpiceManager.isStarted()) {
            offlineSpiceManager.shouldStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    public DaoSession getDaoSession() {
        return SpikaEnterpriseApp.getDaoSession();
    }

    /**
     * The app's image loader, loading through this screen's network spice manager.
     */
    public ImageLoaderSpice getImageLoader() {
        ImageLoaderSpice imageLoader = ImageLoaderSpice.getInstance(this);
        imageLoader.setSpiceManager(spiceManager);
        return imageLoader;
    }

    /**
     * Shows (true) or hides (false) the progress dialog.
     */
    public void handleProgress(boolean show) {
        if (show) {
            if (isFinishing()) {
                return;
            }
            if (progressDialog == null) {
                progressDialog = new AppProgressAlertDialog(this);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Marks this screen as the one in front. Every screen does so when it resumes; it is cleared
     * when the screen pauses.
     */
    public void setActiveClass(String className) {
        activeActivity = this;
    }

    /**
     * The screen in front, or null.
     */
    public static BaseActivity getActiveActivity() {
        return activeActivity;
    }

    /**
     * A push arrived while this screen is in front (PushHandle has already stored a new message).
     * Here the push's text is shown as a toast; screens override this for more.
     */
    public void pushCall(String msg, String chatIdPush, String messageId, String pushType, String messageIds,
            String userId, String messageText, String messageType, String firstName, String chatType, String chatName,
            String sessionId, String ipAddress) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks the screen while a call runs in the background: the action bar turns green and a toast
     * says "Call in progress"; with isCallActive false the action bar gets its colour back. The
     * whole screen (wholeScreenId) stays as it is.
     */
    public void setViewWhenCallIsInBackground(int wholeScreenId, int actionBarId, boolean isCallActive) {
        View actionBar = findViewById(actionBarId);
        if (actionBar != null) {
            actionBar.setBackgroundColor(getResources().getColor(isCallActive ? R.color.green_in_people_row : R.color.action_bar));
        }
        if (isCallActive) {
            Toast.makeText(this, getString(R.string.call_in_background), Toast.LENGTH_SHORT).show();
        }
    }
}
