/*
 * Click listener that pushes a new LinkSettingMujiCardFragment onto the sign-up settings fragment;
 * each click creates a fresh instance.
 */
package app.ui.other;

import android.view.View;

import net.velnebex.passport.android.fragment.other.SignUpSettingsFragment;
import net.velnebex.passport.android.view.fragment.hamburger.LinkSettingMujiCardFragment;

public class MujiCardLinkClickListener implements View.OnClickListener {
    public final SignUpSettingsFragment fragment;

    public MujiCardLinkClickListener(SignUpSettingsFragment f) {
        fragment = f;
    }

    @Override
    public void onClick(View v) {
        fragment.pushFragment(new LinkSettingMujiCardFragment());
    }
}
