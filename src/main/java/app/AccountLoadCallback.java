package app;

import android.view.View;

import app.api.ResponseCallback;
import app.model.Account;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;

import org.json.JSONObject;

/**
 * Account info for the main screen: the listeners (the side menu) learn the unread important
 * news, and the important-news balloon is shown while there is some, unless the user closed it.
 */
public class AccountLoadCallback implements ResponseCallback {
    public final MainActivity activity;

    public AccountLoadCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject jsonData) {
        Account account = new Account(jsonData);
        for (MujiApplication.DimensionListener listener : MujiApplication.dimensionListeners) {
            listener.onDimensionChanged(MujiApplication.retryCount, account.unreadImportantNews);
        }
        if (activity.importantNewsBalloon == null) {
            return;
        }
        activity.importantNewsBalloon.setVisibility(
                account.unreadImportantNews >= 1 && !activity.balloonDismissed ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(int messageId) {
    }

    @Override
    public void onFailure(String messageText) {
    }
}
