// A stand-in for the hotel-key lock SDK, which no registry serves.
package app.alv2.ble.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/**
 * The session key agreed with one lock, cached by its address (a row of alv2_key_cache in
 * vendor.lock.sdk.db.DbHelper's database), with the date the lock knows it by.
 */
public class KeyEntry {
    public String address;
    public byte[] key;
    public Date date;

    /** The entry for address, or null. */
    public static KeyEntry find(SQLiteDatabase db, String address) {
        Cursor cursor = db.query("alv2_key_cache", null, "address=?", new String[]{address}, null, null, null);
        KeyEntry entry = null;
        if (cursor.moveToNext()) {
            entry = new KeyEntry();
            entry.address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            entry.key = cursor.getBlob(cursor.getColumnIndexOrThrow("key"));
            entry.date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
        }
        cursor.close();
        return entry;
    }

    public void insert(SQLiteDatabase db) {
        db.insert("alv2_key_cache", null, values());
    }

    public void update(SQLiteDatabase db) {
        db.update("alv2_key_cache", values(), "address=?", new String[]{address});
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("key", key);
        values.put("date", date.getTime());
        return values;
    }
}
