package com.callabex.world.chat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;

import com.callabex.world.R;
import com.callabex.world.chat.dialogs.AppDialog;
import com.callabex.world.chat.security.JNAesCrypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Small helpers shared by the screens: the error dialog, local broadcasts, files and sizes.
 */
public class Utils {

    /**
     * Shows the message in an error dialog; a null or empty message shows the generic error.
     */
    public static void onFailedUniversal(String message, Context ctx) {
        onFailedUniversal(message, ctx, 0, false);
    }

    /**
     * Shows the message in an error dialog; a null or empty message shows the text for the code
     * (the generic error for an unknown code). With isFinish the screen closes with the dialog.
     * Nothing is shown when the screen is gone.
     */
    public static void onFailedUniversal(String message, Context ctx, int code, boolean isFinish) {
        if (ctx == null) {
            return;
        }
        if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            message = Helper.errorDescriptions(ctx, code);
        }
        AppDialog dialog = new AppDialog(ctx, isFinish);
        dialog.setFailed(message, code);
    }

    /**
     * Sends an intent with only the action through LocalBroadcastManager.
     */
    public static void sendBroadcastWithoutData(String action, Context ctx) {
        if (ctx == null) {
            return;
        }
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the input to the output and closes both.
     */
    public static void copyStream(InputStream is, OutputStream os) {
        byte[] buffer = new byte[8192];
        try {
            int count;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            os.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The app's own folder on the external storage (the internal files folder without one),
     * ending in "/".
     */
    public static String getRootFolder(Context ctx) {
        File folder = ctx.getExternalFilesDir(null);
        if (folder == null) {
            folder = ctx.getFilesDir();
        }
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getAbsolutePath() + "/";
    }

    /**
     * Writes the text (UTF-8) to the file at path, encrypted with JNAesCrypto when toEncrypt is
     * set. Returns false when it could not be written.
     */
    public static boolean saveTxtToFileWithEncrypt(String text, String path, boolean toEncrypt) {
        Writer writer = null;
        try {
            String toWrite = toEncrypt ? JNAesCrypto.encryptJN(text) : text;
            File file = new File(path);
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(toWrite);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static int getPxFromDp(int dp, Resources res) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
}
