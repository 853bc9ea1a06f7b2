package net.velnebex.passport.android.shopping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.util.ArrayList;
import java.util.List;

import net.velnebex.passport.android.BackendTestCase;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;

/** Steps shared by the shopping, search, voice and barcode tests. */
abstract class ShoppingTestCase extends BackendTestCase {

    /** The main screen as the splash opens it for an agreed member. */
    protected MainActivity main() {
        MainActivity.currentTab = null;
        return start(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /** Taps a bottom navigation item and lets the screen load. */
    protected void tab(MainActivity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        settle();
    }

    /** The screen the main navigation shows now. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T shown(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return (T) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The texts of the visible text views under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The next activity the app started, past the permission dialogs other screens ask for. */
    protected static Intent nextStarted(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    /** Shows the activity that the given one started last, as the system would. */
    protected Activity openNext(Activity from) throws ClassNotFoundException {
        Intent next = nextStarted(from);
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    protected String base() {
        return app.getString(R.string.url_corporate_domain);
    }
}
