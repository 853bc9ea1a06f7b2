package app.client.mobile.base.view;

import android.view.View;

/**
 * Base of the app's click listeners.
 */
public abstract class BaseClickListener implements View.OnClickListener {
}
