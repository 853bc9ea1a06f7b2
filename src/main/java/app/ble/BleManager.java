/*
 * Holds the lock SDK client and the keys stored in its local database, and uses them to start or
 * stop BLE authentication. The constructor creates the client and calls reloadEntries. That method
 * prunes expired keys, reloads the remaining rows and keeps the last one as latestEntry. startAuth
 * and stopScan then send intents, tagged with the client's serial, to the SDK's background
 * service.
 */
package app.ble;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import vendor.lock.sdk.client.ServiceClient;
import vendor.lock.sdk.db.KeyRow;
import vendor.lock.sdk.db.DbHelper;

import java.util.List;

public class BleManager {
    public Context context;
    /**
     * The last row returned by queryAll, or null when no rows remain; startAuth reads it.
     */
    public KeyRow latestEntry;
    public List<KeyRow> entries;
    public ServiceClient bleClient;

    /**
     * Errors from creating the client or loading entries are logged and not rethrown, so bleClient or entries
     * may still be null afterwards.
     */
    public BleManager(Context context) {
        this.context = context;
        try {
            this.bleClient = new ServiceClient(
                context,
                "YOUR_ALV2_SDK_KEY"
            );

            reloadEntries();
        }
        catch (Exception e) {
            Log.e("BleManager", "Failed to create service client or load entries", e);
        }
    }
    public final void reloadEntries() {
        // Expired rows are deleted through a writable connection first, so the read below sees
        // only the rows left after pruning.
        SQLiteOpenHelper dbHelper = new DbHelper(context);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            KeyRow.deleteExpired(db);
        } finally {
            dbHelper.close();
        }

        // Clears the old list before entries is replaced, which also empties it for any caller
        // still holding it from an earlier reload.
        if (entries != null && !entries.isEmpty()) {
            entries.clear();
        }

        dbHelper = new DbHelper(context);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            entries = KeyRow.queryAll(db);
        } finally {
            // Each helper is closed in finally even if its query throws.
            dbHelper.close();
        }
        latestEntry = null;
        if (!entries.isEmpty()) {
            latestEntry = entries.get(entries.size() - 1);
        }
    }

    /**
     * Returns false and sends nothing when no key is stored. It needs bleClient to be non-null,
     * since it is used without the check that stopScan makes.
     */
    public boolean startAuth() {        //返値は№を取り扱っている場合true
        if (latestEntry != null) {
            long keyId = latestEntry.id;
            // Ask the ALV2 service to authenticate with the latest stored key
            Intent intent = new Intent();
            intent.setClassName(bleClient.context.getApplicationContext(), "com.zallania.alv2core.ble.Alv2Service");
            intent.setAction("action_auth");
            intent.putExtra("ext_key_id", keyId);
            intent.putExtra("ext_rssi_th", -70);
            intent.putExtra("ext_common_rssi_th", -65);
            intent.putExtra("ext_scan_timeout", 5000);
            intent.putExtra("ext_serial", bleClient.serial);
            bleClient.context.startService(intent);
            return true;
        }
        return false;
    }
    public void stopScan() {
        // Returns quietly when the client could not be created in the constructor.
        if (bleClient == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(bleClient.context.getApplicationContext(), "com.zallania.alv2core.ble.Alv2Service");
        intent.setAction("action_scan_stop");
        intent.putExtra("ext_serial", bleClient.serial);
        bleClient.context.startService(intent);
    }

}
