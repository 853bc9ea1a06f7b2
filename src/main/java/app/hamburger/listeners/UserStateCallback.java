package app.hamburger.listeners;

import b.y.w;

import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;

import net.velnebex.passport.android.view.fragment.hamburger.AppSettingsFragment;

/**
 * Handles the user-state request result. The success path and the error path both end in the same
 * w.Q() call.
 */
public class UserStateCallback implements Callback<UserStateDetails> {
    @Override
    public void onResult(final UserStateDetails userStateDetails) {
        final String status = userStateDetails.getUserState().toString();
        w.Q();
    }

    @Override
    public void onError(final Exception e) {
        w.Q();
        String error = e.getLocalizedMessage();
    }

    public UserStateCallback(AppSettingsFragment fragment) {

    }
}
