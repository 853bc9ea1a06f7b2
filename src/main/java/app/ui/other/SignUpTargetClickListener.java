/*
 * Click listener that starts a login on the sign-up settings fragment with the mode fixed at
 * construction; unlike the mode listener, it never shows an unlink dialog.
 */
package app.ui.other;

import android.view.View;

import net.velnebex.passport.android.fragment.other.SignUpSettingsFragment;

public class SignUpTargetClickListener implements View.OnClickListener {
    public final SignUpSettingsFragment fragment;
    public final int mode;

    public SignUpTargetClickListener(SignUpSettingsFragment f, int m) {
        fragment = f;
        mode = m;
    }

    @Override
    public void onClick(View v) {
        SignUpSettingsFragment.startLogin(fragment, mode);
    }
}
