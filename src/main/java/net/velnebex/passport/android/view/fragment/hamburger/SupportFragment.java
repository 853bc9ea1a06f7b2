/*
 * Builds the support screen: it inflates a layout with four buttons and gives each a click handler
 * that pushes a new screen through pushFragment. The terms and version buttons push fixed
 * fragments. The how-to-use and help buttons join a domain string, a path that WebUrlUtil derives
 * from the context, and a page path into one URL, then push a web view fragment for it.
 * onPortraitReady only sets up the action bar.
 */
package net.velnebex.passport.android.view.fragment.hamburger;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.page.WebUrlUtil;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.MujiBaseFragment;
import net.velnebex.passport.android.fragment.other.AgreementFragment;
import net.velnebex.passport.android.fragment.other.VersionFragment;

/**
 * サポートのフラグメント
 */
public class SupportFragment extends MujiBaseFragment {

    @Override
    public void onPortraitReady() {
        hideActionBar();
        setActionBarTitle(getString(R.string.support_title));
        showBackButton();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.sidemenu_support_fragment, container, false);

        Button supportTermsOfService = (Button)rootView.findViewById(R.id.support_terms_of_service);

        supportTermsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment(new AgreementFragment());
            }
        });

        Button supportVersionInformation = (Button)rootView.findViewById(R.id.support_version_information);
        supportVersionInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFragment( new VersionFragment());
            }
        });

        // 使い方
        Button supportHowToUse = (Button)rootView.findViewById(R.id.support_how_to_use);
        supportHowToUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is read at click time, not captured in onCreateView, so the null
                // check below runs against the fragment's state at the moment of the click.
                Context context = getContext();
                Context urlContext = getContext();
                StringBuilder builder = new StringBuilder();
                // A null context means the fragment is not attached, so the handler throws instead
                // of building a URL without resources.
                if (urlContext == null) {
                    throw new IllegalArgumentException("parameter context must to be set");
                }
                // ドメイン + パス + チュートリアルURL
                builder.append(urlContext.getString(R.string.url_gcm_mng_domain));
                // The URL is domain, then location path, then tutorial page, joined with no
                // separator added, so the resource strings must supply any slashes.
                builder.append(WebUrlUtil.getLocationPath(urlContext));
                builder.append(urlContext.getString(R.string.url_support_tutorial));
                builder.toString();
                // Both trailing arguments are null, and the web view goes onto the same fragment
                // stack as the other support screens.
                pushFragment(WebUrlUtil.createWebViewFragment(context, builder.toString(), null, null));
            }
        });

        Button supportQuestionHelp = (Button)rootView.findViewById(R.id.support_question_help);
        supportQuestionHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Context urlContext = getContext();
                StringBuilder builder = new StringBuilder();
                if (urlContext == null) {
                    throw new IllegalArgumentException("parameter context must to be set");
                }
                // ドメイン + パス + ヘルプURL
                builder.append(urlContext.getString(R.string.url_gcm_mng_domain));
                builder.append(WebUrlUtil.getLocationPath(urlContext));
                builder.append(urlContext.getString(R.string.url_support_help));
                builder.toString();
                // Same construction as the how-to-use button; only the final page string differs.
                pushFragment(WebUrlUtil.createWebViewFragment(context, builder.toString(), null, null));
            }
        });

        return rootView;
    }
}
