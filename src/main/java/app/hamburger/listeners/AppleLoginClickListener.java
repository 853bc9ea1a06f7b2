/*
 * Click handler on the recovery settings screen that starts AppleLoginActivity from the held
 * fragment and sets the "appleProcessingType" extra to 1.
 */
package app.hamburger.listeners;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.AppleLoginActivity;
import net.velnebex.passport.android.view.fragment.hamburger.RecoverySettingsFragment;

public class AppleLoginClickListener implements View.OnClickListener {
    /**
     * The fragment supplies the context for the intent, and the activity is started through the
     * fragment rather than through the clicked view.
     */
    public final RecoverySettingsFragment fragment;

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getContext(), AppleLoginActivity.class);
        intent.putExtra("appleProcessingType", 1);
        fragment.startActivity(intent);
    }

    public AppleLoginClickListener(RecoverySettingsFragment recoverySettingsFragment) {
        this.fragment = recoverySettingsFragment;
    }
}
