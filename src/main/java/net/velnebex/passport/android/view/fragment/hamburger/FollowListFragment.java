/*
 * Shows two buttons, and each one opens a web page through WebViewLinkClickListener. Each URL is
 * built from the corporate domain, the locale path and a page path taken from string resources.
 * onResume records a page view for analytics, and onPortraitReady sets up the action bar.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.IdentityTracker;
import app.page.WebUrlUtil;
import app.hamburger.listeners.WebViewLinkClickListener;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;

import app.model.analytics.AnalyticsParams;

public class FollowListFragment extends MujiBaseFragment {

    @Override
    public View onCreateView(
        LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final View rootView = layoutInflater.inflate(R.layout.follow_list_fragment, viewGroup, false);

        View _shopButton = rootView.findViewById(R.id.follow_list_shop_button);
        Context shopContext = getContext();
        StringBuilder shopUrlBuilder = new StringBuilder();
        // getContext returns null when the fragment is not attached; in that case view creation
        // stops with an exception.
        if (shopContext == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }
        shopUrlBuilder.append(shopContext.getString(R.string.url_corporate_domain));
        shopUrlBuilder.append(WebUrlUtil.getLocalePath(shopContext));
        shopUrlBuilder.append(shopContext.getString(R.string.url_following_shop));
        shopUrlBuilder.toString();
        String _shopUrl = shopUrlBuilder.toString();

        // The URL is fixed when the view is created, so a locale change takes effect only after
        // the view is rebuilt.
        _shopButton.setOnClickListener(new WebViewLinkClickListener(this, _shopUrl));

        View _writerButton = rootView.findViewById(R.id.follow_list_writer_button);
        Context writerContext = getContext();
        StringBuilder writerUrlBuilder = new StringBuilder();
        if (writerContext == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }
        // Same three-part URL as the shop button; only the final path resource differs.
        writerUrlBuilder.append(writerContext.getString(R.string.url_corporate_domain));
        writerUrlBuilder.append(WebUrlUtil.getLocalePath(writerContext));
        writerUrlBuilder.append(writerContext.getString(R.string.url_follow_list_writer));
        writerUrlBuilder.toString();
        String _writerUrl = writerUrlBuilder.toString();

        _writerButton.setOnClickListener(new WebViewLinkClickListener(this, _writerUrl));

        return rootView;
    }

    @Override
    public void onResume() {
        final IdentityTracker tracker = new IdentityTracker(this.getContext());
        // Records a page view each time the fragment resumes, before the superclass resume runs.
        tracker.trackState(getActivity(), getString(R.string.page_name_follow_list), new AnalyticsParams());
        super.onResume();
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.follow_list_title));

        showBackButton();
    }

}
