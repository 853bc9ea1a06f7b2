// A stand-in for the hotel-key lock SDK, which no registry serves.
package app.alv2.ble.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The audit database: the status records the locks ask the app to keep (alv2_status, see
 * StatusRecord). db holds the database the caller opened.
 */
public class RecordDbHelper extends SQLiteOpenHelper {
    public SQLiteDatabase db;

    public RecordDbHelper(Context context) {
        super(context, "alv2_record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE alv2_status (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, room_type INTEGER, room INTEGER, battery INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
