/*
 * Looks up one row of the alv2_key table by _id and wraps it as a KeyRow built from the cursor,
 * returning null when nothing matches; the cursor is closed before returning.
 */
package app.ble.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import vendor.lock.sdk.db.KeyRow;

public class KeyRowQuery extends KeyRow {
    public KeyRowQuery(Cursor cursor) {
        super(cursor);
    }
    public static KeyRowQuery find(SQLiteDatabase db, long id) {
        Cursor cursor = db.query("alv2_key", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
        KeyRowQuery row = cursor.moveToNext() ? new KeyRowQuery(cursor) : null;
        cursor.close();
        return row;
    }
}
