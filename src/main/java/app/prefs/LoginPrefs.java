package app.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The auto-login date and other login values, kept in the default preferences.
 */
public final class LoginPrefs {

    public static final LoginPrefs INSTANCE = new LoginPrefs();

    private LoginPrefs() {
    }

    /** The stored value, or "" when there is none. */
    public String get(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public void put(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
