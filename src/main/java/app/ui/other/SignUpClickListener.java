/*
 * Click listener that calls SignUpSettingsFragment.startLineLink with the stored fragment,
 * whichever view was clicked.
 */
package app.ui.other;

import android.view.View;

import net.velnebex.passport.android.fragment.other.SignUpSettingsFragment;

public class SignUpClickListener implements View.OnClickListener {
    public final SignUpSettingsFragment fragment;

    public SignUpClickListener(SignUpSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        SignUpSettingsFragment.startLineLink(fragment);
    }
}
