/*
 * Shows the account's my-page screen and routes its buttons. onCreateView inflates the layout and
 * stores the name, image, loading indicator and three buttons in public fields, and onViewCreated
 * then attaches the buttons' listeners. On each resume, onResume records an analytics page state
 * and fills the profile: from the cached account through MyPageDataListener.bindProfile, or, when
 * nothing is cached, by requesting the account with that listener wrapped in a ListenerCallback.
 * The settings button opens either local user settings or a web login page, the favorite button
 * ends the hosting activity, and the mileage button opens a web address.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import app.util.IdentityTracker;
import app.page.WebUrlUtil;
import app.api.AccountApi;
import app.api.ListenerCallback;
import app.model.Account;
import app.model.analytics.AnalyticsParams;
import app.hamburger.listeners.MyPageDataListener;
import app.hamburger.listeners.MyPageWebViewClickListener;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.view.fragment.webview.OtherListWebViewFragment;

public class MyPageFragment extends MujiBaseFragment {

    /**
     * Closes the whole hosting activity rather than popping this fragment, and hands back CLICK's
     * result code with an empty intent. It is attached to favoriteButton in onViewCreated.
     */
    public View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent ret = new Intent();
            getActivity().setResult(MainActivity.ClickResult.CLICK.getResult(), ret);
            getActivity().finish();
        }
    };

    /**
     * These are null until onCreateView assigns them, and onViewCreated dereferences the three
     * buttons, so it depends on onCreateView having run first.
     */
    public TextView userNameText;
    public ImageView userImageView;
    public ProgressBar userImageLoading;
    public AppCompatButton userSettingButton;
    public AppCompatButton favoriteButton;
    public AppCompatButton mileageHistoryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.my_page_fragment, container, false);

        userNameText = rootView.findViewById(R.id.user_name);
        userImageView = rootView.findViewById(R.id.user_image_view);
        userImageLoading = rootView.findViewById(R.id.user_image_loading);
        userSettingButton = rootView.findViewById(R.id.user_setting_button);
        favoriteButton = rootView.findViewById(R.id.favorite_button);
        mileageHistoryButton = rootView.findViewById(R.id.mileage_history_button);

        return rootView;
    }

    @Override
    public void onResume() {
        // The page state is recorded on every resume, with an empty AnalyticsParams, before
        // super.onResume runs.
        IdentityTracker tracker = new IdentityTracker(getContext());
        tracker.trackState(getActivity(), getString(R.string.page_name_my_page), new AnalyticsParams());

        super.onResume();

        AccountApi accountLoader = new AccountApi(getActivity());
        MyPageDataListener reloader = new MyPageDataListener(this);
        // A cached account is bound directly, with no request. loadAccount is called only when
        // loadCachedAccount returns null, and the same listener then receives the loaded data.
        Account profile = accountLoader.loadCachedAccount();
        if (profile != null) {
            reloader.bindProfile(profile);
        } else {
            accountLoader.loadAccount(new ListenerCallback(accountLoader, reloader), false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // accountClickListener is a field initializer, so it is already assigned here even though
        // it is declared further down the class.
        userSettingButton.setOnClickListener(accountClickListener);
        favoriteButton.setOnClickListener(closeClickListener);

        // The address is resolved once, when the view is created, and the listener keeps it.
        String mileageHistoryUrl = WebUrlUtil.getMileageHistoryUrl(getContext());
        mileageHistoryButton.setOnClickListener(new MyPageWebViewClickListener(this, mileageHistoryUrl));
    }

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.my_page_title));
        showBackButton();
    }

    public View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AccountApi accountApi = new AccountApi(getContext());
            Account loadedAccount = accountApi.loadCachedAccount();

            // Nothing happens until a cached account exists. Users without an email go to local
            // settings. Users with an email get the login page in a web view.
            if (loadedAccount == null) {
                return;
            }
            if (!loadedAccount.hasEmail()) {
                pushFragment(new UserSettingsFragment());
            } else {
                Context context = getContext();
                StringBuilder builder = new StringBuilder();
                if (context == null) {
                    throw new IllegalArgumentException("parameter context must to be set");
                }
                // The address is the corporate domain, then the locale path, then the login path,
                // joined with no separator added. For example, pieces "A", "B" and "C" give "ABC".
                builder.append(context.getString(R.string.url_corporate_domain));
                builder.append(WebUrlUtil.getLocalePath(context));
                builder.append(context.getString(R.string.url_login));
                builder.toString();
                String url = builder.toString();

                Bundle args = new Bundle();
                // The web view fragment receives the address as an argument under the key
                // web_view_url.
                args.putString("web_view_url", url);
                Fragment nextFragment = new OtherListWebViewFragment();
                nextFragment.setArguments(args);
                pushFragment(nextFragment);
            }
        }
    };

}
