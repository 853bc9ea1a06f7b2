// A stand-in for the hotel-key lock SDK, which no registry serves.
package app.alv2.ble.data;

import android.content.Context;

/**
 * The lock service's counters and the temporary key last received, one per process. The key is
 * read back from where the service saves it (prefs alv2_core.dat, temp.temp_key, hex).
 */
public class BleStats {
    public static BleStats instance;

    public int eotCount;
    public int nakCount;
    public int count;
    public byte[] tempKey;

    public static synchronized BleStats getInstance(Context context) {
        if (instance == null) {
            instance = new BleStats();
            String hex = context.getSharedPreferences("alv2_core.dat", Context.MODE_PRIVATE).getString("temp.temp_key", null);
            if (hex != null && !hex.isEmpty()) {
                instance.tempKey = new byte[hex.length() / 2];
                for (int i = 0; i < instance.tempKey.length; i++) {
                    instance.tempKey[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
            }
        }
        return instance;
    }
}
