/*
 * Opens the app's SQLite file through SQLiteOpenHelper, which runs onCreate when the file is first
 * created and onUpgrade when the stored version is lower than DB_VERSION.
 */
package cz.galrirex.inewshd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: table SUPPLEMENTS, one row per supplement and edition. Column order is
 * fixed (SupplementUtil reads by position); times are epoch milliseconds.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "inews.db";
    /**
     * Raising this wipes every stored supplement on the next open, because onUpgrade recreates the
     * table.
     */
    private static final int DB_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE clause makes a second row with the same uuid, edition and publicationDate
        // fail unless the insert names a conflict rule.
        db.execSQL("CREATE TABLE SUPPLEMENTS ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uuid TEXT, "
                + "name TEXT, "
                + "edition TEXT, "
                + "publicationDate INTEGER, "
                + "dateFrom INTEGER, "
                + "dateTo INTEGER, "
                + "publicationFrom INTEGER, "
                + "publicationTo INTEGER, "
                + "previewSmall TEXT, "
                + "content TEXT, "
                + "priority INTEGER, "
                + "UNIQUE(uuid, edition, publicationDate))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop must come first, or the CREATE TABLE in onCreate fails on the existing table.
        db.execSQL("DROP TABLE IF EXISTS SUPPLEMENTS");
        onCreate(db);
    }
}
