/*
 * Runs a LINE login through the LINE SDK and hands the signed-in user's profile back to the
 * calling activity as result extras. onCreate reads the login type and, on first creation only,
 * starts the SDK's authentication screen with request code 100. onActivityResult handles that
 * result. For RESTORE, a successful login first makes an HTTP profile request, and its callback
 * returns through sendProfileResult and returnProfile. Other login types return straight away.
 * createArguments writes the "loginType" key that onCreate reads back from the intent extras.
 */
package net.velnebex.passport.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineAuthenticationConfig;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.linecorp.linesdk.auth.internal.LineAuthenticationActivity;
import com.linecorp.linesdk.internal.EncryptorHolder;

import app.api.LineLoginResponseHandler;
import app.api.LineLoginState;
import app.image.HttpRequester;
import app.model.LineUser;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import net.velnebex.passport.android.fi.R;

public class LineLoginActivity extends FragmentActivity {

    /**
     * RESTORE asks for the extra profile request and can return a "mid" value. Every other case,
     * LINK included, returns "mid" as null.
     */
    public enum LoginType {
        RESTORE,
        LINK
    }

    /**
     * Set from the "loginType" extra each time the activity is created.
     */
    public LineLoginActivity.LoginType loginType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing, loginType is null and is handled like LINK in onActivityResult.
        // A success then returns the profile without a profile request.
        loginType = (LineLoginActivity.LoginType)getIntent().getSerializableExtra("loginType");
        // A recreated instance does not start a second login.
        if (savedInstanceState == null) {
            try {
                // The channel ID is kept as an integer resource, and the config builder takes it
                // as a string.
                String channelId = String.valueOf(getResources().getInteger(R.integer.line_channel_id));
                LineAuthenticationConfig config = new LineAuthenticationConfig.Builder(channelId).build();
                Context context = getApplicationContext();
                // An empty scope list is passed to the login call.
                List<String> scopes = Collections.emptyList();
                // Prepare the SDK's encryptor on a worker thread, only once per process
                if (!config.isEncryptorPreparationDisabled() && !EncryptorHolder.s_isInitializationStarted) {
                    EncryptorHolder.s_isInitializationStarted = true;
                    Executors.newSingleThreadExecutor()
                            .execute(new EncryptorHolder.EncryptorInitializationTask(context.getApplicationContext()));
                }
                Intent intent = LineAuthenticationActivity.a(context, config, scopes);
                // Request code 100 must match the check in onActivityResult. Results with any
                // other code are ignored.
                startActivityForResult(intent, 100);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
            switch (result.getResponseCode()) {
                case SUCCESS:
                    // Only RESTORE waits on the network, so the activity stays open until the
                    // profile callback fires.
                    if (loginType == LoginType.RESTORE) {
                        // Fetch the profile with the channel token before returning it
                        LineLoginState loginState = new LineLoginState(getApplicationContext());
                        // Both callback outcomes parse the same login result intent, data. Success
                        // adds the LineUser. Failure still returns the profile, with "mid" null.
                        LineLoginState.LineLoginCallback callback = new ProfileCallback(LineLoginActivity.this, data) {
                            @Override
                            public void onGetProfileSuccess(LineProfile profile, LineUser user) {
                                sendProfileResult(LineLoginActivity.this, data, user);
                            }

                            @Override
                            public void onGetProfileFailure() {
                                sendProfileResult(LineLoginActivity.this, data, null);
                            }
                        };
                        // Stays null when the result has no credential. The header is then left
                        // out.
                        String channelToken = null;
                        LineCredential credential = result.getLineCredential();
                        if (credential != null) channelToken = credential.getAccessToken().getTokenString();
                        HttpRequester requester = new HttpRequester();
                        okhttp3.Headers.Builder headersBuilder = new okhttp3.Headers.Builder();
                        if (channelToken != null) headersBuilder.add("X-Line-ChannelToken", channelToken);
                        okhttp3.Headers headers = headersBuilder.build();
                        // The request uses the LineLoginState's context, which was built from the
                        // application context. The response goes to a handler that wraps both the
                        // state and the callback.
                        requester.request(loginState.context, "https://channel-apis.line.naver.jp/v1/profile",
                                new LineLoginResponseHandler(loginState, callback), headers);
                    } else {
                        returnProfile(data, null);
                    }
                    break;
                // A cancelled login finishes with RESULT_CANCELED and no data.
                case CANCEL:
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                // Any other response code forwards the SDK's data intent with result code 1, the
                // same value as RESULT_FIRST_USER, so the caller can read the error.
                default:
                    setResult(1, data);
                    finish();
                    break;
            }
        }
    }

    /**
     * Parses the login result from data again and copies four extras: userId, imgUrl (null when
     * there is no picture), nickname and mid (null without a LineUser). If data is null, no result
     * is set and the activity does not finish.
     */
    public final void returnProfile(Intent data, LineUser lineUser) {
        if (data != null) {
            Intent intent = new Intent();
            LineProfile profile = LineLoginApi.getLoginResultFromIntent(data).getLineProfile();
            intent.putExtra("userId", profile.getUserId());
            Uri imgUri = profile.getPictureUrl();
            intent.putExtra("imgUrl", imgUri != null ? imgUri.toString() : null);
            intent.putExtra("nickname", profile.getDisplayName());
            intent.putExtra("mid", lineUser != null ? lineUser.mid : null);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * A static entry point, so callbacks can return through a given activity instance.
     */
    public static void sendProfileResult(LineLoginActivity context, Intent data, LineUser lineUser) {
        context.returnProfile(data, lineUser);
    }

    /**
     * The profile request's target: the activity and the login result it returns the profile from.
     */
    public abstract static class ProfileCallback implements LineLoginState.LineLoginCallback {
        public final LineLoginActivity activity;
        public final Intent intent;

        public ProfileCallback(LineLoginActivity activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }
    }

    /**
     * The key must stay "loginType" to match what onCreate reads.
     */
    public static Bundle createArguments(LineLoginActivity.LoginType loginType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("loginType", loginType);
        return bundle;
    }
}
