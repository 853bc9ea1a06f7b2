package net.velnebex.passport.android.fragment.web;

import android.os.Bundle;

import net.velnebex.passport.android.fragment.common.WebFragment;

public class GeneralWebFragment extends WebFragment {
    public String mUrl;

    @Override
    public void onPortraitReady() {
        hideActionBar();
        showBackButton();
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Read once from the url argument and returned by getUrl. It is null when the argument
        // is absent.
        mUrl = bundle.getString("url");
    }
}
