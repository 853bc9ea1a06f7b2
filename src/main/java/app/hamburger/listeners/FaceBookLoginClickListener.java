/*
 * Click handler on the recovery settings screen that launches FaceBookLoginActivity through the
 * held fragment, with the "faceBookProcessingType" extra set to 1.
 */
package app.hamburger.listeners;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.FaceBookLoginActivity;
import net.velnebex.passport.android.view.fragment.hamburger.RecoverySettingsFragment;

public class FaceBookLoginClickListener implements View.OnClickListener {
    public final RecoverySettingsFragment fragment;

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getContext(), FaceBookLoginActivity.class);
        // This key belongs to this login flow only; the sibling login listeners send the same
        // value 1 under their own key names.
        intent.putExtra("faceBookProcessingType", 1);
        fragment.startActivity(intent);
    }

    public FaceBookLoginClickListener(RecoverySettingsFragment recoverySettingsFragment) {
        this.fragment = recoverySettingsFragment;
    }
}
