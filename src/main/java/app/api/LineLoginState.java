/*
 * Holds the Context that LineLoginResponseHandler reads strings from, plus the callback interface
 * for profile success and failure.
 */
package app.api;

import android.content.Context;

import com.linecorp.linesdk.LineProfile;

import app.model.LineUser;

public class LineLoginState {
    public Context context;

    public LineLoginState(Context context) {
        this.context = context;
    }

    public interface LineLoginCallback {
        void onGetProfileSuccess(LineProfile profile, LineUser user);

        void onGetProfileFailure();
    }
}
