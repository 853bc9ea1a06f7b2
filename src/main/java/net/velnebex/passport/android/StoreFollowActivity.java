/*
 * Shows the intro store-follow screen by placing a new IntroStoreFollowFragment into the content
 * container of its layout.
 */
package net.velnebex.passport.android;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.intro.IntroStoreFollowFragment;

public class StoreFollowActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout must contain the content container that the replace call below targets.
        setContentView(R.layout.activity_store_follow);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace keeps a single IntroStoreFollowFragment after recreation.
        ft.replace(R.id.content, new IntroStoreFollowFragment(), null);
        ft.commit();
    }
}
