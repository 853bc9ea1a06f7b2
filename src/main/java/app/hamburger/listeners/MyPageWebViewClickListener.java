/*
 * Click handler that pushes a web-view fragment for a fixed url onto the my-page fragment,
 * building it with WebUrlUtil and null extra arguments.
 */
package app.hamburger.listeners;

import android.view.View;

import app.page.WebUrlUtil;

import net.velnebex.passport.android.view.fragment.hamburger.MyPageFragment;

public class MyPageWebViewClickListener implements View.OnClickListener {
    public final MyPageFragment fragment;
    public final String url;

    public MyPageWebViewClickListener(MyPageFragment myPageFragment, String url) {
        this.fragment = myPageFragment;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        // The url is fixed at construction, so each click opens the same page.
        fragment.pushFragment(WebUrlUtil.createWebViewFragment(fragment.getContext(), url, null, null));
    }
}
