// Stand-in for the LINE SDK v5 (not served by any registry): its encryptor holder.
package com.linecorp.linesdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptorHolder {
    /** Set once the preparation has been queued. */
    public static volatile boolean s_isInitializationStarted;
    /** The prepared key, or null before EncryptorInitializationTask has run. */
    public static volatile SecretKey key;

    /** Prepares the key: loads the one stored in the app's preferences, or makes and stores one. */
    public static final class EncryptorInitializationTask implements Runnable {
        public final Context context;

        public EncryptorInitializationTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            synchronized (EncryptorHolder.class) {
                if (key != null) return;
                SharedPreferences prefs = context.getSharedPreferences("linesdk_encryptor", Context.MODE_PRIVATE);
                String stored = prefs.getString("key", null);
                if (stored != null) {
                    key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
                    return;
                }
                try {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(128);
                    SecretKey made = generator.generateKey();
                    prefs.edit().putString("key", Base64.encodeToString(made.getEncoded(), Base64.NO_WRAP)).apply();
                    key = made;
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
