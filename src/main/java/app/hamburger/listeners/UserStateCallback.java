/*
 * Callback for a user state request from the mobile client; its constructor takes the settings
 * fragment and does not keep it.
 */
package app.hamburger.listeners;

import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;

import net.velnebex.passport.android.view.fragment.hamburger.AppSettingsFragment;

/**
 * Handles the user-state request result. Neither path acts on it.
 */
public class UserStateCallback implements Callback<UserStateDetails> {
    @Override
    public void onResult(final UserStateDetails userStateDetails) {
        // userStateDetails must be non-null, because its state is read and converted to text here.
        final String status = userStateDetails.getUserState().toString();
    }

    @Override
    public void onError(final Exception e) {
        String error = e.getLocalizedMessage();
    }

    public UserStateCallback(AppSettingsFragment fragment) {

    }
}
