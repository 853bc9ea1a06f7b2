/*
 * Measures how long a WebView page takes to show and reports four timestamps in a long toast. The
 * creation start time comes from the fragment arguments, and onStart stamps the end of view
 * creation. PageTimingWebViewClient stamps the start of URL loading in onPageStarted and the end
 * in onPageFinished, then builds the message from all four fields.
 */
package net.velnebex.passport.android.view.fragment.favorite;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.velnebex.passport.android.fragment.common.WebFragment;

/**
 * WebViewのパフォーマンス測定用のWebFragment
 */

public class PerformanceTestWebFragment extends WebFragment {

    /**
     * Timestamps are formatted to the millisecond, so the reported values can be compared
     * directly.
     */
    public final DateFormat mFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    public String mWebViewStartTime;
    public String mWebViewEndTime;
    public String mUrlLoadStartTime;
    public String mUrlLoadEndTime;

    @Override
    public void onPortraitReady() {
        hideActionBar();
        showBackButton();
    }

    @Override
    public String getUrl() {
        // The page to load is read from the argument "WEB_VIEW_TEST_URL".
        return getArguments().getString("WEB_VIEW_TEST_URL");
    }

    @Override
    public WebViewClient createWebViewClient() {
        return new PageTimingWebViewClient();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set by whoever opened this fragment; it is null if that argument is absent.
        mWebViewStartTime = getArguments().getString("WEB_VIEW_TEST_START_DATETIME");
        Date date = new Date(System.currentTimeMillis());
        mWebViewEndTime = mFormatter.format(date);
    }

    public class PageTimingWebViewClient extends WebFragmentClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Date date = new Date(System.currentTimeMillis());
            // The load-end stamp is taken after the superclass handling has run.
            mUrlLoadEndTime = mFormatter.format(date);
            StringBuilder builder = new StringBuilder();
            builder.append("【WebViewの表示速度結果】\n");
            builder.append("WebViewの描画領域の作成開始：" + mWebViewStartTime + "\n");
            builder.append("WebViewの描画領域の作成終了：" + mWebViewEndTime + "\n");
            builder.append("URLの読み込み開始：" + mUrlLoadStartTime + "\n");
            builder.append("URLの読み込み終了：" + mUrlLoadEndTime + "\n");
            // String concatenation prints "null" for any time that was never stamped.
            Toast.makeText(getContext(), builder.toString(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shows the inherited progress bar, then stamps the load start without calling the
            // superclass method.
            progressBar.setVisibility(View.VISIBLE);
            Date date = new Date(System.currentTimeMillis());
            mUrlLoadStartTime = mFormatter.format(date);
        }
    }
}
