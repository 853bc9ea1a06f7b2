package app.maintenance.listeners;

import android.content.Intent;
import android.view.View;

import app.client.mobile.base.view.BaseClickListener;

import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.fragment.maintenance.MaintenanceFragment;
import net.velnebex.passport.android.view.fragment.webview.DisableAutoLoginWebViewFragment;

public class MaintenanceWebClickListener extends BaseClickListener {
    public final MaintenanceFragment fragment;

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(fragment.getContext(), WebViewActivity.class);
        // The url (the item's option3, after the message option1 and link text option2) is read
        // from the fragment's current item at click time. The activity is told to
        // host DisableAutoLoginWebViewFragment instead of using newWebViewIntent.
        intent.putExtra("WEB_VIEW_URL", fragment.item.option3);
        intent.putExtra("fragmentClass", DisableAutoLoginWebViewFragment.class);
        fragment.getContext().startActivity(intent);
    }

    public MaintenanceWebClickListener(MaintenanceFragment fragment) {
        super();
        this.fragment = fragment;
    }

}
