/*
 * Click listener that either starts a login or shows an unlink dialog on the sign-up settings
 * fragment, chosen by the mode fixed at construction.
 */
package app.ui.other;

import android.view.View;

import net.velnebex.passport.android.fragment.other.SignUpSettingsFragment;

public class SignUpModeClickListener implements View.OnClickListener {
    public final SignUpSettingsFragment fragment;
    public final int mode;

    public SignUpModeClickListener(SignUpSettingsFragment f, int m) {
        fragment = f;
        mode = m;
    }

    @Override
    public void onClick(View v) {
        // Mode 1 starts a login with the fixed value 6; every other mode, including 0 and
        // negatives, opens the unlink dialog with the mode itself.
        if (mode == 1) {
            SignUpSettingsFragment.startLogin(fragment, 6);
        } else {
            SignUpSettingsFragment.showUnlinkDialog(fragment, mode);
        }
    }
}
