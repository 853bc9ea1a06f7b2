/*
 * Click handler that pushes a card-restore settings fragment onto the recovery settings fragment's
 * stack.
 */
package app.hamburger.listeners;

import android.view.View;

import net.velnebex.passport.android.view.fragment.hamburger.RecoverySettingsFragment;
import net.velnebex.passport.android.view.fragment.hamburger.RestoreSettingMujiCardFragment;

public class RestoreMujiCardClickListener implements View.OnClickListener {
    public final RecoverySettingsFragment fragment;

    @Override
    public void onClick(View v) {
        // Each click creates its own fragment instance, and this listener keeps none.
        RestoreSettingMujiCardFragment pushFragment = new RestoreSettingMujiCardFragment();
        fragment.pushFragment(pushFragment);
    }

    public RestoreMujiCardClickListener(RecoverySettingsFragment recoverySettingsFragment) {
        this.fragment = recoverySettingsFragment;
    }
}
