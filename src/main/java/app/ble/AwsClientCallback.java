package app.ble;

import b.y.w;

import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;

import net.velnebex.passport.android.service.MujiFcmRegistrationIntentService;

/**
 * Neither outcome changes any state. onResult needs a non-null userStateDetails, because its field
 * a is dereferenced.
 */
public class AwsClientCallback implements Callback<UserStateDetails> {
    public AwsClientCallback(MujiFcmRegistrationIntentService service) {}

    @Override
    public void onResult(UserStateDetails userStateDetails) {
        userStateDetails.a.toString();
        w.Q();
    }
    @Override
    public void onError(Exception e) {
        w.Q();
        e.getLocalizedMessage();
    }

}
