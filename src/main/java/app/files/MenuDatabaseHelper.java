package app.files;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the dashboard menu table printhand_menu. Its column order (id, position, enabled) is read
 * by index in the dashboard and the menu settings.
 */
public class MenuDatabaseHelper extends SQLiteOpenHelper {

    public MenuDatabaseHelper(Context context) {
        super(context, "printhand_menu.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE printhand_menu (id TEXT PRIMARY KEY, position INTEGER, enabled INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
