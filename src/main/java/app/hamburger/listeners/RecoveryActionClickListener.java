/*
 * Click handler that passes the click on to RecoverySettingsFragment.startLineLink with the stored
 * fragment and ignores the clicked view.
 */
package app.hamburger.listeners;

import android.view.View;

import net.velnebex.passport.android.view.fragment.hamburger.RecoverySettingsFragment;

public class RecoveryActionClickListener implements View.OnClickListener {
    /**
     * Passed explicitly because startLineLink is static.
     */
    public final RecoverySettingsFragment fragment;

    @Override
    public void onClick(View view) {
        RecoverySettingsFragment.startLineLink(fragment);
    }

    public RecoveryActionClickListener(RecoverySettingsFragment settingsFragment){
        this.fragment = settingsFragment;
    }
}
