package app.ble;

import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;

/**
 * Neither outcome changes any state. onResult needs a non-null userStateDetails, because its user
 * state is dereferenced. Used by the registration service and by MainActivity's Pinpoint start.
 */
public class AwsClientCallback implements Callback<UserStateDetails> {
    public AwsClientCallback(MujiFcmRegistrationIntentService service) {}

    public AwsClientCallback(MainActivity activity) {}

    @Override
    public void onResult(UserStateDetails userStateDetails) {
        userStateDetails.getUserState().toString();
    }
    @Override
    public void onError(Exception e) {
    }

}
