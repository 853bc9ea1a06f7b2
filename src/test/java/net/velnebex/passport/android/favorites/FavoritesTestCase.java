package net.velnebex.passport.android.favorites;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.velnebex.passport.android.BackendTestCase;
import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the favourites, delivery list, membership card and account page tests share. */
public abstract class FavoritesTestCase extends BackendTestCase {

    private ActivityController<MainActivity> main;

    /** The main screen as the splash opens it for an agreed member, with the day's auto-login done. */
    protected MainActivity openMain(String target) {
        agreedMember();
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.JAPAN);
        day.setTimeZone(TimeZone.getTimeZone("Europe/Helsinki"));
        prefs().edit().putString("last_date_auto_login", day.format(new Date())).commit();
        Intent intent = new Intent(app, MainActivity.class);
        if (target != null) {
            intent.putExtra("target", target);
        }
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return main.get();
    }

    /** The user leaves the main screen for a while and comes back to it. */
    protected void returnToMain() {
        main.pause().stop().restart().start().resume();
        settle();
    }

    /** Taps a view (a bottom navigation item, a button, a row) and lets the app answer. */
    protected void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    protected void tap(View view) {
        assertNotNull(view);
        view.performClick();
        settle();
    }

    /** The screen shown in the main screen's navigation host. */
    protected static Fragment shownTab(FragmentActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) (id == 0 ? root : root.findViewById(id))).getText().toString();
    }

    /** The view with the given id in the row at the position of a list. */
    protected static View row(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("row " + position, holder);
        return id == 0 ? holder.itemView : holder.itemView.findViewById(id);
    }

    protected static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    protected static String dialogText(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the dialog's positive button. */
    protected void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** A page of the web site in the app's region and language. */
    protected String page(String path) {
        return app.getString(R.string.url_corporate_domain) + "fi/fi/" + path;
    }

    /** The address loaded by the browser that the activity opened last. */
    protected String openedPage(Activity from) {
        Intent intent = null;
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null
                    && WebViewActivity.class.getName().equals(next.getComponent().getClassName())) {
                intent = next;
            }
        }
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " opened no page");
        }
        return loaded(start(WebViewActivity.class, intent));
    }

    protected static String loaded(Activity browser) {
        return shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    protected static float brightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }
}
