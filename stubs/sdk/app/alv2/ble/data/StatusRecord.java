// A stand-in for the hotel-key lock SDK, which no registry serves.
package app.alv2.ble.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import vendor.lock.sdk.db.KeyRow;

/**
 * One 8-byte audit record of a lock: the date (4 bytes, packed as the lock packs dates), the room
 * type, the room (2 bytes) and the battery byte.
 */
public class StatusRecord {
    public Date date;
    public int roomType;
    public int room;
    public int battery;

    public StatusRecord(byte[] data) {
        date = KeyRow.decodeDate(data, 0);
        roomType = data[4] & 0xFF;
        room = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
        battery = data[7] & 0xFF;
    }

    public void save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("date", date.getTime());
        values.put("room_type", roomType);
        values.put("room", room);
        values.put("battery", battery);
        db.insertOrThrow("alv2_status", null, values);
    }
}
