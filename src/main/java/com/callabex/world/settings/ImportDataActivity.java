package com.callabex.world.settings;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.callabex.world.R;
import com.callabex.world.chat.MainActivity;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.utils.Logger;
import com.callabex.world.chat.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Offered after registration when a chat backup exists (OneTime/Backup/TEMP.sql, written by the
 * settings' "back up all chats"): imports it into the app database, then opens the home screen.
 */
public class ImportDataActivity extends BaseActivity {

    public static void openImportDataActivity(Context context) {
        Intent intent = new Intent(context, ImportDataActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_data);
        findViewById(R.id.importData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (importBackup(getBackupFile())) {
                    openMain();
                } else {
                    Utils.onFailedUniversal(getString(R.string.e_something_went_wrong), ImportDataActivity.this);
                }
            }
        });
        findViewById(R.id.skipImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMain();
            }
        });
    }

    private static File getBackupFile() {
        return new File(Environment.getExternalStorageDirectory() + "/OneTime/Backup", "TEMP.sql");
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Replaces the rows of every table of the app database with the rows of the same table in the
     * backup, in one transaction. Returns false when there is no backup or
     * the copy fails; then the database is left as it was.
     */
    private boolean importBackup(File backup) {
        if (!backup.exists()) {
            return false;
        }
        SQLiteDatabase db = getDaoSession().getDatabase();
        try {
            db.execSQL("ATTACH DATABASE ? AS backup", new Object[]{backup.getAbsolutePath()});
        } catch (SQLException e) {
            Logger.custom("e", "LOG", "cannot open the backup: " + e.getMessage());
            return false;
        }
        boolean done = false;
        db.beginTransaction();
        try {
            for (String table : getTables(db)) {
                db.execSQL("DELETE FROM main.\"" + table + "\"");
                db.execSQL("INSERT INTO main.\"" + table + "\" SELECT * FROM backup.\"" + table + "\"");
            }
            db.setTransactionSuccessful();
            done = true;
        } catch (SQLException e) {
            Logger.custom("e", "LOG", "import failed: " + e.getMessage());
        } finally {
            db.endTransaction();
        }
        db.execSQL("DETACH DATABASE backup");
        // Entities cached by the session would hide the imported rows.
        getDaoSession().clear();
        return done;
    }

    /**
     * Tables of the app database that the backup also has.
     */
    private static List<String> getTables(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT name FROM main.sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence')"
                + " AND name IN (SELECT name FROM backup.sqlite_master WHERE type = 'table')", null);
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return tables;
    }
}
