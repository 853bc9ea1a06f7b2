/*
 * Hosts one fragment chosen by its launcher, inside a modal layout with a back button. The static
 * factories pick a fragment class, store it under "fragmentClass", and add that fragment's
 * arguments as extras. onCreate instantiates that class by reflection and hands it the whole
 * extras bundle as arguments. Back first walks the web view history of WebFragment or
 * MultipleChoiceProductWebFragment screens, and finishes the activity only when there is no
 * history left. The finish animation slides the screen out to the right.
 */
package net.velnebex.passport.android.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.BaseActivity;
import app.page.PageType;
import app.page.WebUrlUtil;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.common.WebFragment;
import net.velnebex.passport.android.fragment.web.MultipleChoiceProductWebFragment;
import net.velnebex.passport.android.view.fragment.myshop.ShopDetailWebFragment;
import net.velnebex.passport.android.view.fragment.webview.OtherDetailWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.OtherListWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.ProductDetailWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.ProductListWebViewFragment;

public class WebViewActivity extends BaseActivity {
	@Override
	public String getScreenName() {
		return "WebViewActivity";
	}

	/**
	 * Set in onStart and never cleared; onBackPressed ignores back presses until it is true.
	 */
	public boolean started;

	public static Intent newWebViewIntent(Context context, String url, String title, String prevUrl) {
		Intent intent = new Intent(context, WebViewActivity.class);
		Bundle bundle;

		if (context == null) {
			throw new IllegalArgumentException("parameter context must to be set");
		}

		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("parameter webUrl must to be set");
		}

		// The URL is mapped to a PageType, and each type gets its own fragment class and argument
		// keys; title and prevUrl are only stored for the detail types.
		int pageType = WebUrlUtil.resolvePageType(context, url);
		if (PageType.ProductDetail.getType() == pageType) {
			intent.putExtra("fragmentClass", ProductDetailWebViewFragment.class);
			bundle = new Bundle();
			bundle.putString("web_view_url", url);
			bundle.putString("share_title", title);
		} else if (PageType.ProductList.getType() == pageType) {
			intent.putExtra("fragmentClass", ProductListWebViewFragment.class);
			bundle = new Bundle();
			bundle.putString("web_view_url", url);
		} else if (PageType.OtherDetail.getType() == pageType) {
			intent.putExtra("fragmentClass", OtherDetailWebViewFragment.class);
			bundle = new Bundle();
			bundle.putString("web_view_url", url);
			bundle.putString("share_title", title);
			if (TextUtils.isEmpty(prevUrl)) {
				bundle.putString("share_url", url);
			} else {
				bundle.putString("share_url", prevUrl);
			}
		} else if (PageType.OtherList.getType() == pageType) {
			intent.putExtra("fragmentClass", OtherListWebViewFragment.class);
			bundle = new Bundle();
			bundle.putString("web_view_url", url);
		} else {
			// Any type not listed, including a URL that resolves to no known type, is shown in the
			// list fragment with only its URL.
			intent.putExtra("fragmentClass", OtherListWebViewFragment.class);
			bundle = new Bundle();
			bundle.putString("web_view_url", url);
		}
		// putExtras copies the bundle's entries into the intent's extras next to fragmentClass,
		// and onCreate later passes all of them to the fragment.
		intent.putExtras(bundle);
		return intent;
	}

	public static Intent newMultipleChoiceProductIntent(Context context, String id, String title, String prevUrl) {
		Bundle bundle = new Bundle();
		// The id is stored under "jan_code". The category list and share_url are set explicitly to
		// null.
		bundle.putString("jan_code", id);
		bundle.putStringArrayList("all_category_string", null);
		bundle.putString("product_name", title);
		bundle.putString("share_url", (String)null);
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("fragmentClass", MultipleChoiceProductWebFragment.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Builds an intent for ShopDetailWebFragment. The shop id, the scheme flag and the scheme
	 * error text become the fragment's arguments.
	 */
	public static Intent newShopDetailIntent(Context ctx, String shopId, boolean scheme, String error) {
		Bundle bundle = new Bundle();
		bundle.putString("SHOP_ID", shopId);
		bundle.putBoolean("IS_SCHEME", scheme);
		bundle.putString("SCHEME_ERROR", error);
		Intent intent = new Intent(ctx, WebViewActivity.class);
		intent.putExtra("fragmentClass", ShopDetailWebFragment.class);
		intent.putExtras(bundle);
		return intent;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_modal);
		
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The Class travels as a Serializable extra. newInstance needs a public no-argument
		// constructor, and if creation throws, the empty catch leaves R.id.content without a
		// fragment.
		Class<? extends Fragment> cls = (Class<? extends Fragment>) getIntent().getExtras().getSerializable("fragmentClass");
		try {
			Fragment fragment = cls.newInstance();
			// The fragment receives every extra, including fragmentClass, and reads only the keys
			// its factory wrote.
			fragment.setArguments(getIntent().getExtras());
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.content, fragment, "WebViewActivity");
			ft.addToBackStack(null);
			ft.commit();
		} catch (Exception e) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		this.started = true;
	}

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the exit animation replaces the default one, and it applies
		// to every finish, including the back button and onBackPressed.
		overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		if (!started) {
			return;
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Takes the last fragment in the manager's list as the one on screen.
		int last = fragmentManager.getFragments().size() - 1;
		Fragment fragment = fragmentManager.getFragments().get(last);

		if (fragment instanceof WebFragment) {
			WebFragment webFragment = (WebFragment)fragment;
			WebView webView = webFragment.webView;
			// Going back inside the web view takes priority. The activity finishes only when the
			// view is missing or has no history.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return;
			}
		} else if (fragment instanceof MultipleChoiceProductWebFragment) {
			MultipleChoiceProductWebFragment multipleFragment = (MultipleChoiceProductWebFragment)fragment;
			WebView webView = multipleFragment.webView;
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
				return;
			}
		}
		finish();
	}
}
