package app;

import androidx.appcompat.app.AppCompatActivity;

import app.image.HttpRequester;

/**
 * Base of the app's activities.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /** The screen's name for screen tracking. */
    public abstract String getScreenName();

    public boolean isNetworkAvailable() {
        return new HttpRequester().isNetworkAvailable(this);
    }
}
