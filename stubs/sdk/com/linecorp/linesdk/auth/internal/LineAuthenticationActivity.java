// Stand-in for the LINE SDK v5 (not served by any registry): only what the app calls.
package com.linecorp.linesdk.auth.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.auth.LineAuthenticationConfig;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.ArrayList;
import java.util.List;

public class LineAuthenticationActivity extends Activity {
    public static final String EXTRA_CHANNEL_ID = "linesdk.channelId";
    public static final String EXTRA_SCOPES = "linesdk.scopes";

    /** The login intent: this activity, with the channel id and the scopes. */
    public static Intent a(Context context, LineAuthenticationConfig config, List<String> scopes) {
        Intent intent = new Intent(context, LineAuthenticationActivity.class);
        intent.putExtra(EXTRA_CHANNEL_ID, config.getChannelId());
        intent.putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(scopes));
        return intent;
    }

    /** The sign-in service is not rebuilt: the attempt ends as cancelled. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, LineLoginApi.putLoginResult(new Intent(),
                new LineLoginResult(LineApiResponseCode.CANCEL, null, null)));
        finish();
    }
}
