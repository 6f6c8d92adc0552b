package com.callabex.world.chat.extendables;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.callabex.world.chat.models.greendao.DaoMaster;
import com.callabex.world.chat.models.greendao.DaoSession;
import com.callabex.world.chat.services.ConnectionChangeReceiver;
import com.callabex.world.chat.utils.Preferences;

import java.io.File;

/**
 * Application class: holds the preferences object and the greenDAO session of the app database
 * ("world-db"), and names the temporary camera image file.
 */
public class SpikaEnterpriseApp extends Application {

    /**
     * Name of the temporary image that the camera writes, in the app's external cache folder (the
     * internal cache folder when there is no external one).
     */
    public static final String TEMP_CAMERA_IMAGE = "camera_temp_image.jpg";

    private static SpikaEnterpriseApp instance;
    private static Preferences preferences;
    private static DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = new Preferences(this);
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "world-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();
        // The settings screen shows the stored connection type, so it is stored once at start;
        // ConnectionChangeReceiver keeps it current afterwards.
        ConnectionChangeReceiver.storeConnectionType(this);
    }

    public static Preferences getSharedPreferences() {
        return preferences;
    }

    public static DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * Absolute path of the temporary camera image; the camera screen writes the photo there.
     */
    public static String getSamsungImagePath() {
        File folder = instance.getExternalCacheDir();
        if (folder == null) {
            folder = instance.getCacheDir();
        }
        return new File(folder, TEMP_CAMERA_IMAGE).getAbsolutePath();
    }

    /**
     * Deletes the temporary camera image, if there is one.
     */
    public static void deleteSamsungPathImage() {
        if (instance == null) {
            return;
        }
        File file = new File(getSamsungImagePath());
        if (file.exists()) {
            file.delete();
        }
    }
}
