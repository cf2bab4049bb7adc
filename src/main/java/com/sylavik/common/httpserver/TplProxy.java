/*
 * Holds a static context and language, and uses them to find the template background image. It
 * looks up the result item for the current language in tpl_items, then that item's url in
 * hass_image, and opens the file at that path. setContext must run before getResSavePath, which
 * needs the stored context.
 */
package com.sylavik.common.httpserver;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.orhanobut.logger.Logger;
import com.sylavik.HassApp;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads template data from config.db, where HassApp keeps it.
 */
public class TplProxy {

    static Context _ctx;
    static String _lang = "CN";

    public static void setContext(Context ctx, String lang) {
        _ctx = ctx;
        _lang = lang;
    }

    public static final String RES_DIR = "res";
    public static final String DB_FILE = "config.db";

    public static String getDbFile() {
        return HassApp.getDbFile();
    }

    public static InputStream getBgPic() {
        String img_path;
        // The database is opened on each call and closed on both the success and the failure path.
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(getDbFile(), null);
        try {
            String sql = "SELECT * FROM tpl_items WHERE name='result' and language=?";
            Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(_lang)});
            String id = "";
            // Only the first matching row is used; when no row matches, the id or path stays
            // empty.
            if (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndex("id"));
            }

            cursor.close();
            sql = "SELECT * FROM hass_image WHERE item_id=?";
            cursor = database.rawQuery(sql, new String[]{String.valueOf(id)});
            img_path = "";
            if (cursor.moveToNext()) {
                img_path = cursor.getString(cursor.getColumnIndex("url"));
            }
            Logger.d("img_path = %s", img_path);
            cursor.close();
            database.close();
            return new FileInputStream(img_path);

        } catch (Exception ex) {
            // Any failure, including a path that cannot be opened, yields null so the caller can
            // fall back to the bundled asset.
            ex.printStackTrace();
            database.close();
            return null;
        }
    }

    public static String getResSavePath() {
        return _ctx.getDir(RES_DIR, Context.MODE_PRIVATE).getAbsolutePath();
    }
}
