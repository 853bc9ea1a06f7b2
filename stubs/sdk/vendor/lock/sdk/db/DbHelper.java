// A stand-in for the hotel-key lock SDK, which no registry serves.
package vendor.lock.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The key database: the received room keys (alv2_key, see KeyRow) and the session keys cached
 * per lock address (alv2_key_cache, see KeyEntry).
 */
public class DbHelper extends SQLiteOpenHelper {
    public DbHelper(Context context) {
        super(context, "alv2_key.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE alv2_key (_id INTEGER PRIMARY KEY AUTOINCREMENT, key BLOB, attr BLOB, room INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE alv2_key_cache (address TEXT PRIMARY KEY, key BLOB, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
