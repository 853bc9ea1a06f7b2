/*
 * Click handler for a recovery option row: option 1 starts a login, and any other option opens the
 * unlink dialog for that option.
 */
package app.hamburger.listeners;

import android.view.View;

import net.velnebex.passport.android.view.fragment.hamburger.RecoverySettingsFragment;

public class RecoveryOptionClickListener implements View.OnClickListener {
    public final RecoverySettingsFragment fragment;
    public final int option;

    @Override
    public void onClick(View v) {
        // For example, built with 3, a click calls showUnlinkDialog(fragment, 3); built with 1, it
        // calls startLogin(fragment, 6) instead.
        if(option != 1) {
            RecoverySettingsFragment.showUnlinkDialog(fragment, option);
        } else {
            RecoverySettingsFragment.startLogin(fragment, 6);
        }
    }

    public RecoveryOptionClickListener(RecoverySettingsFragment recoverySettingsFragment, int option){
        this.fragment = recoverySettingsFragment;
        this.option = option;
    }
}
