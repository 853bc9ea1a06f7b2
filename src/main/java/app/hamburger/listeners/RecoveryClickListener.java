/*
 * Click handler that calls the static RecoverySettingsFragment.startLogin with the fragment and an
 * option fixed at construction, so one class serves several buttons that differ only in option.
 */
package app.hamburger.listeners;

import android.view.View;

import net.velnebex.passport.android.view.fragment.hamburger.RecoverySettingsFragment;

public class RecoveryClickListener implements View.OnClickListener {
    public final RecoverySettingsFragment fragment;
    public final int option;

    @Override
    public void onClick(View v) {
        RecoverySettingsFragment.startLogin(fragment, option);
    }

    public RecoveryClickListener(RecoverySettingsFragment recoverySettingsFragment, int option){
        this.fragment = recoverySettingsFragment;
        this.option = option;
    }
}
