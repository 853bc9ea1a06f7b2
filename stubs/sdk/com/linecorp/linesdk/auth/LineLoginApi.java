// Stand-in for the LINE SDK v5 (not served by any registry): only what the app calls.
package com.linecorp.linesdk.auth;

import android.content.Intent;
import android.net.Uri;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

/**
 * Unlike the SDK's class, this stub has no getLoginIntent: the login intent comes from
 * LineAuthenticationActivity.a, and results travel as string extras written by putLoginResult.
 */
public final class LineLoginApi {
    public static final String EXTRA_RESPONSE_CODE = "linesdk.responseCode";
    public static final String EXTRA_USER_ID = "linesdk.userId";
    public static final String EXTRA_DISPLAY_NAME = "linesdk.displayName";
    public static final String EXTRA_PICTURE_URL = "linesdk.pictureUrl";
    public static final String EXTRA_ACCESS_TOKEN = "linesdk.accessToken";

    private LineLoginApi() {
    }

    /** Reads the result that putLoginResult wrote; a missing intent or code is an INTERNAL_ERROR. */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String code = intent == null ? null : intent.getStringExtra(EXTRA_RESPONSE_CODE);
        LineApiResponseCode responseCode = LineApiResponseCode.INTERNAL_ERROR;
        for (LineApiResponseCode c : LineApiResponseCode.values()) if (c.name().equals(code)) responseCode = c;
        if (code == null || responseCode == LineApiResponseCode.INTERNAL_ERROR) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null);
        }
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        String picture = intent.getStringExtra(EXTRA_PICTURE_URL);
        String token = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        LineProfile profile = userId == null ? null : new LineProfile(userId,
                intent.getStringExtra(EXTRA_DISPLAY_NAME), picture == null ? null : Uri.parse(picture));
        LineCredential credential = token == null ? null : new LineCredential(new LineAccessToken(token));
        return new LineLoginResult(responseCode, profile, credential);
    }

    /** Writes a result into the intent as its extras, as the authentication activity hands it back. */
    public static Intent putLoginResult(Intent intent, LineLoginResult result) {
        intent.putExtra(EXTRA_RESPONSE_CODE, result.getResponseCode().name());
        LineProfile profile = result.getLineProfile();
        if (profile != null) {
            intent.putExtra(EXTRA_USER_ID, profile.getUserId());
            intent.putExtra(EXTRA_DISPLAY_NAME, profile.getDisplayName());
            if (profile.getPictureUrl() != null) intent.putExtra(EXTRA_PICTURE_URL, profile.getPictureUrl().toString());
        }
        LineCredential credential = result.getLineCredential();
        if (credential != null && credential.getAccessToken() != null) {
            intent.putExtra(EXTRA_ACCESS_TOKEN, credential.getAccessToken().getTokenString());
        }
        return intent;
    }
}
