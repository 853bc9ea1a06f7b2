/*
 * Click listener that starts GoogleLoginActivity from the sign-up settings fragment, passing the
 * integer extra googleProcessingType set to 1.
 */
package app.ui.other;

import android.content.Intent;
import android.view.View;

import net.velnebex.passport.android.GoogleLoginActivity;
import net.velnebex.passport.android.fragment.other.SignUpSettingsFragment;

public class GoogleLoginClickListener implements View.OnClickListener {
    public final SignUpSettingsFragment fragment;

    public GoogleLoginClickListener(SignUpSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent googleLoginIntent = new Intent(fragment.getContext(), GoogleLoginActivity.class);
        googleLoginIntent.putExtra("googleProcessingType", 1);
        // Started through the fragment with startActivity, so no result is requested back.
        fragment.startActivity(googleLoginIntent);
    }
}
