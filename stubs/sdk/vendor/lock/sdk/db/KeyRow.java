// A stand-in for the hotel-key lock SDK, which no registry serves.
package vendor.lock.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A room key received from the front desk, a row of alv2_key. The 220-byte key is the room type,
 * the key data, the SP number and the battery byte, as the card data sends them. The 120-byte
 * attributes hold the room (4 bytes), check-in and check-out (4 bytes each, packed as the lock
 * packs dates), then a count and as many further rooms (4 bytes each) the key also opens.
 */
public class KeyRow {
    public long id;
    public long room;
    public List<Long> rooms = new ArrayList<>();
    public Date checkinTime;
    /** Until when the key is valid: the check-out time. */
    public Date date;
    public byte roomType;
    public byte[] keyData;
    public byte spNo;
    public byte battery;
    public byte[] key;
    public byte[] attr;

    public KeyRow(byte[] key, byte[] attr) {
        this.key = key;
        this.attr = attr;
        roomType = key[0];
        keyData = Arrays.copyOfRange(key, 1, key.length - 2);
        spNo = key[key.length - 2];
        battery = key[key.length - 1];
        ByteBuffer buffer = ByteBuffer.wrap(attr);
        room = buffer.getInt(0) & 0xFFFFFFFFL;
        checkinTime = decodeDate(attr, 4);
        date = decodeDate(attr, 8);
        int count = Math.min(attr[12] & 0xFF, (attr.length - 13) / 4);
        for (int i = 0; i < count; i++) {
            rooms.add(buffer.getInt(13 + 4 * i) & 0xFFFFFFFFL);
        }
    }

    public KeyRow(Cursor cursor) {
        this(cursor.getBlob(cursor.getColumnIndexOrThrow("key")), cursor.getBlob(cursor.getColumnIndexOrThrow("attr")));
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        date = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
    }

    /** Returns the new row id, or -1 on failure. */
    public long insert(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("attr", attr);
        values.put("room", room);
        values.put("date", date.getTime());
        id = db.insert("alv2_key", null, values);
        return id;
    }

    /** All keys, oldest first. */
    public static List<KeyRow> queryAll(SQLiteDatabase db) {
        List<KeyRow> rows = new ArrayList<>();
        Cursor cursor = db.query("alv2_key", null, null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            rows.add(new KeyRow(cursor));
        }
        cursor.close();
        return rows;
    }

    /** Deletes the keys whose check-out time has passed. */
    public static void deleteExpired(SQLiteDatabase db) {
        db.delete("alv2_key", "date<" + System.currentTimeMillis(), null);
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.delete("alv2_key", null, null);
    }

    /** A lock date: year since 2000 (7 bits), month (4), day (5), hour (5), minute (6), from the top bit. */
    public static Date decodeDate(byte[] data, int off) {
        int value = ByteBuffer.wrap(data, off, 4).getInt();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + (value >>> 25), ((value >>> 21) & 0x0F) - 1, (value >>> 16) & 0x1F,
                (value >>> 11) & 0x1F, (value >>> 5) & 0x3F);
        return calendar.getTime();
    }
}
