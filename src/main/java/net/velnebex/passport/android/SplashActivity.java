package net.velnebex.passport.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.splash.SplashFragment;

public class SplashActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No fragment state is restored: the PIN error dialog's retry listener can't be rebuilt
        // from a parcel, and the splash starts afresh below anyway.
        super.onCreate(null);
        setContentView(R.layout.activity_splash);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).edit();
        // A null value removes the key, so auto-login starts afresh on every splash. commit()
        // writes synchronously, before SplashFragment is added.
        editor.putString("last_date_auto_login", null);
        editor.commit();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.base_fragment, new SplashFragment(), null);
        ft.commit();
    }
}
