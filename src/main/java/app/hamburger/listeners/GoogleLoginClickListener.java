/*
 * Click handler on the recovery settings screen that starts GoogleLoginActivity from the held
 * fragment and passes 1 under the "googleProcessingType" extra.
 */
package app.hamburger.listeners;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.GoogleLoginActivity;
import net.velnebex.passport.android.view.fragment.hamburger.RecoverySettingsFragment;

public class GoogleLoginClickListener implements View.OnClickListener {
    public final RecoverySettingsFragment fragment;

    @Override
    public void onClick(View view) {
        // The fragment must be attached when the click arrives, because getContext() returns null
        // otherwise and the intent cannot be built.
        Intent intent = new Intent(fragment.getContext(), GoogleLoginActivity.class);
        intent.putExtra("googleProcessingType", 1);
        fragment.startActivity(intent);
    }

    public GoogleLoginClickListener(RecoverySettingsFragment settingsFragment){
        this.fragment = settingsFragment;
    }
}
