package app.api;

import android.content.Context;

public class LineLoginState {
    public Context context;

    public LineLoginState(Context context) {
        this.context = context;
    }

    public interface LineLoginCallback {
    }
}
