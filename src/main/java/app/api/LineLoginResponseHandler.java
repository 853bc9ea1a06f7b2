/*
 * Turns the profile API response into a LINE user result for LineLoginActivity. Every outcome ends
 * in sendProfileResult with the callback's activity and intent: success, a nonzero result code,
 * malformed JSON and transport failure alike. Only success carries a parsed LineUser; every other
 * outcome sends null.
 */
package app.api;

import app.image.ErrorResultCallback;
import app.model.LineUser;
import net.velnebex.passport.android.LineLoginActivity;
import net.velnebex.passport.android.fi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LineLoginResponseHandler implements ErrorResultCallback {
    /**
     * Must be a LineLoginActivity.ProfileCallback, because every path casts it to that type.
     */
    public final LineLoginState.LineLoginCallback callback;
    public final LineLoginState state;

    public LineLoginResponseHandler(final LineLoginState state, final LineLoginState.LineLoginCallback callback) {
        this.state = state;
        this.callback = callback;
    }


    @Override
    public void onFailure(final Throwable t) {
        // Transport failures also yield a null profile, and the throwable is not passed on.
        final LineLoginState.LineLoginCallback callback = this.callback;
        this.state.context.getString(R.string.network_error);
        final LineLoginActivity.ProfileCallback profileCallback = (LineLoginActivity.ProfileCallback)callback;
        LineLoginActivity.sendProfileResult(profileCallback.activity, profileCallback.intent, null);
    }

    @Override
    public void onSuccess(final String s) {
        try {
            final JSONObject jsonObject = new JSONObject(s);
            jsonObject.toString(4);
            int resultCode;
            // The code is read from "resultCode", else from "result", else taken as 0. So
            // {"result": 3} gives 3 and a null profile, while a body with neither key is parsed as
            // a user.
            if(jsonObject.has("resultCode")) {
                resultCode = jsonObject.getInt("resultCode");
            } else if(jsonObject.has("result")) {
                resultCode = jsonObject.getInt("result");
            } else {
                resultCode = 0;
            }

            if(resultCode != 0) {
                jsonObject.toString();
                final LineLoginState.LineLoginCallback callback = this.callback;
                final LineLoginActivity.ProfileCallback profileCallback = (LineLoginActivity.ProfileCallback)callback;
                LineLoginActivity.sendProfileResult(profileCallback.activity, profileCallback.intent, null);
                return;
            }
            final LineUser lineUser = new LineUser();
            lineUser.parse(jsonObject);
            final LineLoginActivity.ProfileCallback profileCallback = (LineLoginActivity.ProfileCallback)callback;
            LineLoginActivity.sendProfileResult(profileCallback.activity, profileCallback.intent, lineUser);
        }
        catch (JSONException ex) {
            final LineLoginState.LineLoginCallback callback = this.callback;
            this.state.context.getString(R.string.network_error);
            final LineLoginActivity.ProfileCallback profileCallback = (LineLoginActivity.ProfileCallback)callback;
            LineLoginActivity.sendProfileResult(profileCallback.activity, profileCallback.intent, null);
        }
    }
}
