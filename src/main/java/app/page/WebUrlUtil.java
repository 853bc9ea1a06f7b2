/*
 * Static helpers that build and classify web page URLs for the app's WebView screens, plus
 * standalone networking, logging and barcode helpers. Page URLs are joined from string resources:
 * a domain, the location and language segments, and a page path. resolvePageType checks a URL's
 * path against resource regex lists and then resource prefix lists, and createWebViewFragment uses
 * that result to pick a fragment class and its argument bundle. UrlConfig keeps its settings in
 * static fields written by its constructor, which getDomainUrl creates and then reads in the same
 * call. The other methods stand alone: host canonicalization built on decodeIpv6, segment lookup,
 * chunked log output, range checks, duration formatting and Code 128 bitmap rendering.
 */
package app.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import kotlin.text.StringsKt;

import okhttp3.HttpUrl;
import okhttp3.internal.Util;
import okhttp3.internal.concurrent.Task;
import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;

import okio.Buffer;
import okio.Okio;
import okio.SegmentedByteString;
import okio.Sink;
import okio.Source;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.IDN;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.view.fragment.webview.OtherDetailWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.OtherListWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.ProductDetailWebViewFragment;
import net.velnebex.passport.android.view.fragment.webview.ProductListWebViewFragment;

/**
 * Web URL ユーティリティ
 */
public class WebUrlUtil {

    /**
     * Six-digit regex that resolveSortCodePattern substitutes for a placeholder read from a
     * resource, so resource patterns can refer to the placeholder instead of spelling out the
     * digits.
     */
    private static final String REGEX_SORT_CODE = "[0-9]{6}";

    /**
     * URL解釈用クラス
     */
    public static class UrlConfig {
        /**
         * コンテキスト
         */
        public static Context context;

        /** ドメイン */
        public static String domain;

        /** 地域コード */
        public static String locationCode;

        /** 言語コード */
        public static String languageCode;

        /** ディレクトリ／ファイルパス */
        public static String directory;

        /** キャッシュされたURL */
        public static String cachedUrl;

        /**
         * URL解釈用クラスのコンストラクタ
         *
         * @param context   コンテキスト
         * @param domain    ドメイン
         * @param directory ディレクトリ／ファイルパス
         */
        public UrlConfig(Context context, String domain, String directory) {
            // All fields set here are static, so each construction overwrites the values every
            // caller sees. Validation runs before any assignment, so a rejected argument leaves
            // the previous values in place.
            if (context == null) {
                throw new IllegalArgumentException("Contextがありません");
            }

            // TextUtils.isEmpty treats null and "" alike, and the directory check that follows
            // does the same by hand.
            if (TextUtils.isEmpty(domain)) {
                throw new IllegalArgumentException("URLのドメインの指定がありません");
            }
            if (directory == null || directory.length() == 0) {
                throw new IllegalArgumentException("URLのディレクトリ、またはファイルパスの指定がありません");
            }

            UrlConfig.context = context;

            // ドメイン設定
            UrlConfig.domain = domain;

            // 地域コード取得
            UrlConfig.locationCode = context.getString(R.string.url_location_code_fi);
            // Both codes come from fixed resources rather than from arguments, so every URL built
            // from this config gets the same region and language segments.
            UrlConfig.languageCode = context.getString(R.string.url_language_code_fi);
            // ディレクトリのパスを設定
            UrlConfig.directory = directory;

            // Clearing cachedUrl here means getDomainUrl builds its result from the values just
            // stored.
            UrlConfig.cachedUrl = null;
        }

        /**
         * 引数の文字列の末尾が「/」かチェックする
         *
         * @param checkedStr チェック対象の文字列
         * @return 末尾が「/」の場合、true
         */
        public final boolean endsWithSlash(String checkedStr) {
            // Precondition: checkedStr must be non-empty, because substring(-1) on "" throws
            // StringIndexOutOfBoundsException, and null throws NullPointerException. In
            // getDomainUrl the builder always starts with the non-empty domain, so the
            // precondition holds there.
            return (checkedStr.substring(checkedStr.length() - 1).equals("/"));
        }
    }

    /**
     * getSockName()エラーであると判断するかをチェックする。<br>
     * {@code java.lang.AssertionError: getsockname failed}を指す。<br>
     *
     * @param assertionError 発生したAssertionError
     * @return getSockName()エラーであると判断する場合、true
     */
    public static boolean isAndroidGetsocknameError(AssertionError assertionError) {
        boolean ret = false;

        // Both conditions must hold: the error must have a cause and its message must contain the
        // text. An AssertionError with the right message but no cause returns false.
        Throwable throwable = assertionError.getCause();
        // 発生がgetsockname failedエラーか判断
        if (throwable != null && assertionError.getMessage() != null
                && assertionError.getMessage().contains("getsockname failed")) {
            ret = true;
        }
        return ret;
    }

    /**
     * 地域コード＋言語コードのパスを取得する。<br>
     * 例：「fi/fi/」
     *
     * @param context コンテキスト
     * @return 地域コード＋言語コードのパス
     */
    public static String getLocalePath(Context context) {
        String localePath;
        StringBuilder builder = new StringBuilder();
        // The result has a trailing slash but no leading one, so the caller's prefix has to supply
        // the separator before it.
        builder.append(context.getString(R.string.url_location_code_fi));
        builder.append("/");
        builder.append(context.getString(R.string.url_language_code_fi));
        builder.append("/");
        localePath = builder.toString();

        return localePath;
    }

    /**
     * 地域コードのパスを取得する。<br>
     * 例：「fi/」
     *
     * @param context コンテキスト
     * @return 地域コードのパス
     */
    public static String getLocationPath(Context context) {
        String locationPath;
        StringBuilder builder = new StringBuilder();
        // Location segment only, with a trailing slash and no leading one.
        builder.append(context.getString(R.string.url_location_code_fi));
        builder.append("/");
        locationPath = builder.toString();

        return locationPath;
    }

    public static String getNormalizedPath(URL url) {
        // URL.getPath excludes the query and fragment, so resolvePageType's patterns see only the
        // path, with the locale prefix dropped so that patterns can be written without it.
        String path = url.getPath();
        return stripLocalePrefix(path);
    }

    public static String stripLocalePrefix(String path) {
        // Example: "/fi/fi/product/1.html" becomes "/product/1.html". A path without that prefix
        // is returned unchanged.
        if (path.startsWith("/fi/fi")) {
            path = path.replace("/fi/fi", "");
        }
        return path;
    }

    public static boolean isDirectoryPath(String url) {
        // クエリパラメータを除去
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        return url.endsWith("/");
    }

    public static boolean matchesRegex(String path, String pattern) {
        // matches() requires the whole path to fit the pattern, not just a substring. The pattern
        // is compiled on every call, and an invalid pattern throws PatternSyntaxException.
        return Pattern.compile(pattern).matcher(path).matches();
    }

    public static String resolveSortCodePattern(Context context, String pattern) {
        // The placeholder text comes from a resource. String.replace substitutes every occurrence,
        // and a pattern without the placeholder is returned as is.
        String sortCodePlaceholder = context.getString(R.string.regex_sore_code);
        if (pattern.contains(sortCodePlaceholder)) {
            pattern = pattern.replace(sortCodePlaceholder, REGEX_SORT_CODE);
        }
        return pattern;
    }

    /**
     * ドメイン、地域コード、言語コード、ディレクトリを連結したURLを取得する。
     *
     * @param context   コンテキスト
     * @param domain    ドメイン
     * @param directory ディレクトリ／ファイルパス
     *                  例）product/
     *                  grouptop/kf01/
     * @return 連結したURL
     */
    public static String getDomainUrl(Context context, String domain, String directory) {
        // Construction validates the three arguments, throwing IllegalArgumentException on a bad
        // one, and stores them in UrlConfig's static fields, which the builder below reads.
        UrlConfig urlConfig = new UrlConfig(context, domain, directory);

        if (UrlConfig.cachedUrl == null) {
            StringBuilder builder = new StringBuilder();
            builder.append(UrlConfig.domain);
            // ドメインの最後が「/」の付け忘れがあれば補う
            if (!urlConfig.endsWithSlash(builder.toString())) {
                builder.append("/");
            }
            builder.append(UrlConfig.locationCode);
            // 地域コードの最後が「/」の付け忘れがあれば補う
            if (!urlConfig.endsWithSlash(builder.toString())) {
                builder.append("/");
            }
            builder.append(UrlConfig.languageCode);
            // 言語コードの最後が「/」の付け忘れがあれば補う
            if (!urlConfig.endsWithSlash(builder.toString())) {
                builder.append("/");
            }
            builder.append(UrlConfig.directory);
            // ディレクトリの最後が「/」の付け忘れがあれば補う
            if (!urlConfig.endsWithSlash(builder.toString())) {
                builder.append("/");
            }
            // Stored in the shared static field so the same string is returned below.
            UrlConfig.cachedUrl = builder.toString();
        }
        return UrlConfig.cachedUrl;
    }

    public static String buildUrlWithParams(String title, Bundle params) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(title.replaceAll("(?<!(http:|https:))/+", "/")).newBuilder();
        // Only non-null String values become query parameters, because instanceof fails for null
        // and for every other type. Parameters are added in the bundle's key iteration order.
        if (!params.isEmpty()) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value instanceof String) {
                    final String param = (String) value;
                    // クエリの名前と値をエンコードして追加する
                    // A null String value adds the encoded name with a null value.
                    urlBuilder.addQueryParameter(key, param);
                }
            }
        }
        URL url;
        try {
            // The built HttpUrl is round-tripped through java.net.URL, and a MalformedURLException
            // is rethrown wrapped in an unchecked RuntimeException.
            url = new URL(urlBuilder.build().toString());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        String url_str = url.toString();
        return url_str;
    }

    /**
     * URLのページタイプに応じたWebViewフラグメントを生成する。
     *
     * @param context     コンテキスト
     * @param title       表示するURL
     * @param share_url   共有URL
     * @param share_title 共有タイトル
     * @return 生成したフラグメント
     */
    public static Fragment createWebViewFragment(Context context, String title, String share_url, String share_title) {
        // パラメータチェック
        if (context == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("parameter webUrl must to be set");
        }

        // The page type from resolvePageType picks the fragment class. Every branch stores the URL
        // under "web_view_url", the two detail branches also store "share_title", and only the
        // other-detail branch adds "share_url". Any type not tested below, such as SettingProcess,
        // falls to the other-list fragment.
        Bundle args = null;
        Fragment fragment = null;
        int pageType = resolvePageType(context, title);
        if (PageType.ProductDetail.getType() == pageType) {
            fragment = new ProductDetailWebViewFragment();
            args = new Bundle();
            args.putString("web_view_url", title);
            args.putString("share_title", share_title);
        } else if (PageType.ProductList.getType() == pageType) {
            fragment = new ProductListWebViewFragment();
            args = new Bundle();
            args.putString("web_view_url", title);
        } else if (PageType.OtherDetail.getType() == pageType) {
            fragment = new OtherDetailWebViewFragment();
            args = new Bundle();
            args.putString("web_view_url", title);
            args.putString("share_title", share_title);
            // An empty string and null are both stored as null.
            if (TextUtils.isEmpty(share_url)) {
                args.putString("share_url", null);
            } else {
                args.putString("share_url", share_url);
            }
        } else if (PageType.OtherList.getType() == pageType) {
            fragment = new OtherListWebViewFragment();
            args = new Bundle();
            args.putString("web_view_url", title);
        } else {
            fragment = new OtherListWebViewFragment();
            args = new Bundle();
            args.putString("web_view_url", title);
        }
        // Every branch, including the final else, assigns both fragment and args, so both are set
        // by this point.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * URLのページタイプを解析する
     *
     * @param context コンテキスト
     * @param webUrl  解析するURL
     * @return ページタイプ
     */
    public static int resolvePageType(Context context, String webUrl) {
        // Checks run in a fixed order and the first match decides the result. First come the regex
        // lists for product detail, other list, product list and other detail. Then come prefix
        // lists, split by whether the URL ends in a slash, and SettingProcess is the fallback.
        // Reordering the steps changes the result for any path that matches more than one list.
        boolean isProduct = false;
        try {
            // 詳細パターン確認　（6桁対応）// 6桁数値または通常フォルダ
            String path = getNormalizedPath(new URL(webUrl));
            String[] patterns = context.getResources().getStringArray(R.array.url_web_view_dir_type_product_detail);
            for (String pattern : patterns) {
                if (matchesRegex(path, resolveSortCodePattern(context, pattern))) {
                    isProduct = true;
                    break;
                }
            }
        } catch (MalformedURLException e) {
            // You can access all attributes of exception, like message of it as follows
            // A malformed URL leaves the flag false. Every later step parses the same string and
            // fails too, so such a URL ends as SettingProcess.
        }
        // This initial value is always replaced by one of the branches below before the method
        // returns.
        PageType pageType = PageType.ProductDetail;

        if (!isProduct) {
            // 通常解析
            boolean isOther = false;
            try {
                String path = getNormalizedPath(new URL(webUrl));
                // A match against this other-list array ends as OtherList.
                String[] patterns = context.getResources().getStringArray(R.array.url_web_view_dir_type_other_list);
                for (String pattern : patterns) {
                    if (matchesRegex(path, resolveSortCodePattern(context, pattern))) {
                        isOther = true;
                        break;
                    }
                }
            } catch (MalformedURLException e) {
                // You can access all attributes of exception, like message of it as follows
            }

            if (!isOther) {
                boolean isOtherList = false;
                try {
                    String path = getNormalizedPath(new URL(webUrl));
                    // A match against the product-list array ends as ProductList, whatever the
                    // flag's name suggests.
                    String[] patterns = context.getResources().getStringArray(R.array.url_web_view_dir_type_product_list);
                    for (String pattern : patterns) {
                        if (matchesRegex(path, resolveSortCodePattern(context, pattern))) {
                            isOtherList = true;
                            break;
                        }
                    }
                } catch (MalformedURLException e) {
                    // You can access all attributes of exception, like message of it as follows
                }
                if (!isOtherList) {
                    boolean isOtherDetail = false;
                    try {
                        String path = getNormalizedPath(new URL(webUrl));
                        // A match against the other-detail array ends as OtherDetail.
                        String[] patterns = context.getResources().getStringArray(R.array.url_web_view_dir_type_other_detail);
                        for (String pattern : patterns) {
                            if (matchesRegex(path, resolveSortCodePattern(context, pattern))) {
                                isOtherDetail = true;
                                break;
                            }
                        }
                    } catch (MalformedURLException e) {
                        // You can access all attributes of exception, like message of it as follows
                    }

                    if (!isOtherDetail) {
                        boolean isPD = false;
                        // 自信がないけど、誤検知しないはず　もし、誤検知あるなら、最後の解析のみになる
                        if (!isDirectoryPath(webUrl)) {
                            try {
                                String path = stripLocalePrefix(new URL(webUrl).getPath());
                                for (String prefix : context.getResources().getStringArray(R.array.url_web_view_type_product)) {
                                    if (path.startsWith(prefix)) {
                                        isPD = true;
                                        break;
                                    }
                                }
                            } catch (MalformedURLException e) {
                                // You can access all attributes of exception, like message of it as follows
                            }
                        }

                        if (isPD) {
                            pageType = PageType.ProductDetail;
                        } else {
                            boolean isPL = false;


                            if (isDirectoryPath(webUrl)) {
                                try {
                                    String path = stripLocalePrefix(new URL(webUrl).getPath());
                                    for (String prefix : context.getResources().getStringArray(R.array.url_web_view_type_product)) {
                                        if (path.startsWith(prefix)) {
                                            isPL = true;
                                            break;
                                        }
                                    }
                                } catch (MalformedURLException e) {
                                    // You can access all attributes of exception, like message of it as follows
                                }
                            }

                            if (isPL) {
                                pageType = PageType.ProductList;
                            } else {
                                boolean isOD = false;
                                // The same split is applied to the other-prefix array: a URL not
                                // ending in a slash gives OtherDetail, and one ending in a slash
                                // gives OtherList.
                                if (!isDirectoryPath(webUrl)) {
                                    try {
                                        String path = stripLocalePrefix(new URL(webUrl).getPath());
                                        for (String prefix : context.getResources().getStringArray(R.array.url_web_view_type_other)) {
                                            if (path.startsWith(prefix)) {
                                                isOD = true;
                                                break;
                                            }
                                        }
                                    } catch (MalformedURLException e) {
                                        // You can access all attributes of exception, like message of it as follows
                                    }
                                }
                                if (!isOD) {
                                    boolean isOL = false;
                                    if (isDirectoryPath(webUrl)) {
                                        try {
                                            String path = stripLocalePrefix(new URL(webUrl).getPath());
                                            for (String prefix : context.getResources().getStringArray(R.array.url_web_view_type_other)) {
                                                if (path.startsWith(prefix)) {
                                                    isOL = true;
                                                    break;
                                                }
                                            }
                                        } catch (MalformedURLException e) {
                                            // You can access all attributes of exception, like message of it as follows
                                        }
                                    }
                                    if (isOL) {
                                        pageType = PageType.OtherList;
                                    } else {
                                        // Reached when no regex matched and no prefix matched for
                                        // the URL's directory or non-directory form.
                                        pageType = PageType.SettingProcess;
                                    }
                                } else {
                                    pageType = PageType.OtherDetail;
                                }
                            }

                        }

                    } else {
                        pageType = PageType.OtherDetail;
                    }

                } else {
                    pageType = PageType.ProductList;
                }

            } else {
                pageType = PageType.OtherList;
            }
        } else {
            pageType = PageType.ProductDetail;
        }

        // Returns the int code, which createWebViewFragment compares against getType() of each
        // PageType constant.
        return pageType.getType();
    }

    /**
     * AppleSignIn設定のURL取得
     *
     * @param context
     * @return
     */
    public static String getAppleSignInUrl(Context context) {
        String appleSignInUrl;
        StringBuilder builder = new StringBuilder();
        // The domain resource, the locale path and the page path resource are concatenated with no
        // separator added, so a well-formed result depends on the domain resource ending in a
        // slash.
        if (context == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }

        // ベース部分作成
        builder.append(context.getString(R.string.url_corporate_domain));
        builder.append(getLocalePath(context));

        builder.append(context.getString(R.string.web_url_sign_in_apple));
        appleSignInUrl = builder.toString();

        return appleSignInUrl;
    }

    /**
     * 通知文言設定のURL取得
     *
     * @param context
     * @return
     */
    public static String getNotificationUrl(Context context) {
        String notificationUrl;
        StringBuilder builder = new StringBuilder();
        // Same layout as the sign-in URL, with the notification path resource as the last part.
        if (context == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }

        // ベース部分作成
        builder.append(context.getString(R.string.url_corporate_domain));
        builder.append(getLocalePath(context));

        builder.append(context.getString(R.string.url_notification));
        notificationUrl = builder.toString();

        return notificationUrl;
    }

    /**
     * ヘルプ設定のURL取得
     *
     * @param context
     * @return
     */
    public static String getShowHelpUrl(Context context) {
        String showHelpUrl;
        StringBuilder builder = new StringBuilder();
        // Unlike the other builders, this one uses a different domain resource and only the
        // location segment, with no language segment.
        if (context == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }

        // ベース部分作成
        builder.append(context.getString(R.string.url_gcm_mng_domain));
        builder.append(getLocationPath(context));

        builder.append(context.getString(R.string.url_show_help));
        showHelpUrl = builder.toString();

        return showHelpUrl;
    }

    /**
     * マイレージ履歴のURL取得
     *
     * @param context
     * @return
     */
    public static String getMileageHistoryUrl(Context context) {
        String mileageHistoryUrl;
        StringBuilder builder = new StringBuilder();
        // Corporate domain, locale path and the mileage history path resource, joined as is.
        if (context == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }

        // ベース部分作成
        builder.append(context.getString(R.string.url_corporate_domain));
        builder.append(getLocalePath(context));

        builder.append(context.getString(R.string.url_mileage_history));
        mileageHistoryUrl = builder.toString();

        return mileageHistoryUrl;
    }

    /**
     * 購買履歴参照設定のURL取得
     *
     * @param context
     * @return
     */
    public static String getPurchaseHistoryUrl(Context context) {
        String purchaseHistoryUrl;
        StringBuilder builder = new StringBuilder();
        // Corporate domain, locale path and the purchase history path resource, joined as is.
        if (context == null) {
            throw new IllegalArgumentException("parameter context must to be set");
        }

        // ベース部分作成
        builder.append(context.getString(R.string.url_corporate_domain));
        builder.append(getLocalePath(context));

        builder.append(context.getString(R.string.url_purchase_history));
        purchaseHistoryUrl = builder.toString();

        return purchaseHistoryUrl;
    }

    /**
     * WebViewの User-Agent にアプリ名とバージョンを追加する
     */
    public static void setUserAgent(Context context, WebView webView) {
        // The version name comes from AppUtils and is appended by appendUserAgent below.
        String appVersion = AppUtils.getAppVersionName(context);
        appendUserAgent(webView, appVersion);
    }

    /**
     * User-Agent の末尾に"[アプリ名]/[バージョン]"を付加する.
     *
     * @param webView    [User-Agent]の設定を行うWebViewインスタンス.
     * @param appVersion アプリケーションのバージョン.
     */
    public static void appendUserAgent(WebView webView, String appVersion) {
        String additionAgent = "ShopApp";
        // Each call appends " name/version" to whatever agent is currently set, so calling it
        // twice on the same WebView adds the suffix twice. Example: agent "X" and version "1.2"
        // give "X " followed by the fixed name, "/" and "1.2".
        String userAgent = webView.getSettings().getUserAgentString();
        String modAgent = userAgent + " " + additionAgent + "/" + appVersion;
        webView.getSettings().setUserAgentString(modAgent);
    }

    /**
     * ソケットへ書き込むシンクを生成する
     */
    public static final Sink sink(Socket socket) throws IOException {
        // Delegates to Okio, which wraps the socket's output stream as a Sink. The IOException
        // comes from obtaining that stream.
        return Okio.sink(socket);
    }

    /**
     * ソケットから読み込むソースを生成する
     */
    public static final Source source(Socket socket) throws IOException {
        // Delegates to Okio, which wraps the socket's input stream as a Source.
        return Okio.source(socket);
    }

    /**
     * ホスト名を正規化する。IPv6アドレスは省略形に、それ以外はASCIIの小文字にする。
     *
     * @param host ホスト名
     * @return 正規化したホスト名。不正な場合はnull
     */
    public static final String toCanonicalHost(String host) {
        // result is never reassigned, so every failure path below returns null.
        String result = null;
        // Only an IPv6 literal can contain a colon here, so its presence selects the address path.
        // Brackets, as in "[::1]", are excluded by passing the inner bounds to decodeIpv6.
        if (StringsKt.contains(host, ":", false)) {
            InetAddress address;
            if (StringsKt.startsWith(host, "[", false) && StringsKt.endsWith(host, "]", false)) {
                address = decodeIpv6(host, 1, host.length() - 1);
            } else {
                address = decodeIpv6(host, 0, host.length());
            }
            if (address != null) {
                byte[] bytes = address.getAddress();
                // A 16-byte address is printed in compressed form. A 4-byte address arises when
                // InetAddress.getByAddress returns an Inet4Address for an IPv4-mapped input, and
                // getHostAddress prints it in dotted form.
                if (bytes.length == 16) {
                    // 最も長い0のグループの連続を探す
                    int longestRunOffset = -1;
                    int longestRunLength = 0;
                    int runEnd;
                    // runStart jumps past the group that ended the run, which is either non-zero
                    // or past the end, so it cannot start a zero run.
                    for (int runStart = 0; runStart < bytes.length; runStart = runEnd + 2) {
                        for (runEnd = runStart; runEnd < 16 && bytes[runEnd] == 0 && bytes[runEnd + 1] == 0; runEnd += 2) {
                        }
                        int runLength = runEnd - runStart;
                        if (runLength > longestRunLength && runLength >= 4) {
                            longestRunOffset = runStart;
                            longestRunLength = runLength;
                        }
                    }
                    Buffer buffer = new Buffer();
                    int i = 0;
                    while (i < bytes.length) {
                        // Byte 58 is ASCII ':'. The colon written for the run, together with the
                        // colon written before the next group, forms "::". A run reaching byte 16
                        // has no next group, so the second colon is written here. The example
                        // above prints as "2001:db8::1".
                        if (i == longestRunOffset) {
                            buffer.writeByte(58);
                            i += longestRunLength;
                            if (i == 16) {
                                buffer.writeByte(58);
                            }
                            continue;
                        }
                        if (i > 0) {
                            buffer.writeByte(58);
                        }
                        // Each group is the big-endian value of its two bytes, written in hex
                        // without leading zeros, so 0x0db8 prints as "db8".
                        buffer.writeHexadecimalUnsignedLong(Util.and(bytes[i], 255) << 8 | 0xff & bytes[i + 1]);
                        i += 2;
                    }
                    return buffer.readUtf8();
                }
                if (bytes.length != 4) {
                    throw new AssertionError("Invalid IPv6 address: '" + host + "'");
                }
                return address.getHostAddress();
            }
            return null;
        }
        try {
            // IDN.toASCII converts internationalized labels to ASCII and throws
            // IllegalArgumentException for labels it cannot convert, which the catch below turns
            // into null. Lowercasing with Locale.US keeps the result independent of the device
            // locale.
            String ascii = IDN.toASCII(host);
            Locale locale = Locale.US;
            String lowerHost = ascii.toLowerCase(locale);
            if (lowerHost.length() == 0) {
                return null;
            }
            boolean containsInvalidChar = false;
            int length = lowerHost.length();
            for (int index = 0; index < length; index++) {
                char ch = lowerHost.charAt(index);
                // Rejects control characters, DEL, any non-ASCII character and every character in
                // the listed set. Example: "a@b" returns null because of the '@'.
                if (ch <= '\u001f' || ch >= '\u007f' || StringsKt.indexOf(" #%/:?@[\\]", ch, 0, false) != -1) {
                    containsInvalidChar = true;
                    break;
                }
            }
            if (containsInvalidChar) {
                return result;
            }
            return lowerHost;
        } catch (IllegalArgumentException ignored) {
        }
        return result;
    }

    /**
     * タスクのログを出力する
     */
    public static final void logTask(Task task, TaskQueue queue, String message) {
        // Logs through the task runner's shared logger at FINE, so the line appears only when FINE
        // is enabled for that logger. The message is left-justified to 22 columns so the task
        // names line up, and Arrays.copyOf only builds the one-element varargs array.
        Logger logger = TaskRunner.Companion.getLogger();
        String queueName = queue.getName$okhttp();
        String formatted = String.format("%-22s", Arrays.copyOf(new Object[]{message}, 1));
        logger.fine(queueName + " " + formatted + ": " + task.getName());
    }

    /**
     * CODE128のバーコード画像を生成する
     *
     * @param contents 内容
     * @param width    幅
     * @param height   高さ
     * @return バーコード画像。生成できない場合はnull
     */
    public static Bitmap createBarcodeBitmap(String contents, int width, int height) {
        Writer writer = new Code128Writer();
        Bitmap bitmap;
        try {
            // Encodes as CODE_128 at the requested size with no hints.
            BitMatrix matrix = writer.encode(contents, BarcodeFormat.CODE_128, width, height, null);
            // Pixels are stored row by row, width * height in total. Each set module becomes
            // opaque black (0xFF000000) and each unset one opaque white (0xFFFFFFFF).
            int[] pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                int offset = row * width;
                for (int col = 0; col < width; col++) {
                    pixels[offset + col] = matrix.get(col, row) ? -16777216 : -1;
                }
            }
            Bitmap sourceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // setPixels with a stride of width copies the whole array into the mutable bitmap, and
            // the next call takes the full area of that bitmap.
            sourceBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, width, height);
        } catch (WriterException writerException) {
            // Only WriterException becomes null, and any other exception propagates to the caller.
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * 文字列の指定範囲をIPv6アドレスとして解析する
     *
     * @param input 文字列
     * @param pos   開始位置
     * @param limit 終了位置
     * @return アドレス。不正な場合はnull
     */
    public static final InetAddress decodeIpv6(String input, int pos, int limit) {
        try {
            // Bytes are written left to right at byteIndex. compress records byteIndex just after
            // a "::", and groupOffset marks where the hex group being read starts. At the end, the
            // bytes written after the "::" are moved to the tail and the gap is filled with zeros.
            byte[] address = new byte[16];
            int compress = -1;
            int groupOffset = -1;
            int byteIndex = 0;
            while (pos < limit) {
                // Any input left after eight full groups makes the address invalid.
                if (byteIndex == 16) {
                    return null;
                }
                int afterColons = pos + 2;
                // A second "::" is invalid. A "::" reserves one zero group, since byteIndex skips
                // two bytes that are still zero. A "::" at the very end stops the loop with
                // nothing after it.
                if (afterColons <= limit && StringsKt.startsWith(input, "::", pos, false)) {
                    // "::" は一度だけ使える
                    if (compress != -1) {
                        return null;
                    }
                    byteIndex += 2;
                    compress = byteIndex;
                    if (afterColons == limit) {
                        break;
                    }
                    groupOffset = afterColons;
                } else {
                    // Between groups exactly one ':' is required, while the first group needs
                    // none. A '.' means the group just read was really the first IPv4 octet, so
                    // the rest is decoded as dotted IPv4, and any other character makes the
                    // address invalid.
                    if (byteIndex != 0) {
                        if (!StringsKt.startsWith(input, ":", pos, false)) {
                            if (StringsKt.startsWith(input, ".", pos, false)) {
                                // 末尾のIPv4表記を直前のグループの位置から解析し直す
                                int addressOffset = byteIndex - 2;
                                int ipv4Index = addressOffset;
                                int ipv4Pos = groupOffset;
                                boolean decoded = false;
                                while (true) {
                                    if (ipv4Pos >= limit) {
                                        decoded = ipv4Index == addressOffset + 4;
                                        break;
                                    }
                                    if (ipv4Index == 16) {
                                        break;
                                    }
                                    if (ipv4Index != addressOffset) {
                                        if (input.charAt(ipv4Pos) != '.') {
                                            break;
                                        }
                                        ipv4Pos++;
                                    }
                                    int octet = 0;
                                    int octetEnd;
                                    boolean invalidOctet = false;
                                    for (octetEnd = ipv4Pos; octetEnd < limit; octetEnd++) {
                                        char ch = input.charAt(octetEnd);
                                        if (ch < '0' || ch > '9') {
                                            break;
                                        }
                                        // 先頭の0は不可
                                        if (octet == 0 && ipv4Pos != octetEnd) {
                                            invalidOctet = true;
                                            break;
                                        }
                                        octet = octet * 10 + ch - '0';
                                        if (octet > 255) {
                                            invalidOctet = true;
                                            break;
                                        }
                                    }
                                    // An octet with no digits, as in "1..2", ends the loop with
                                    // decoded still false.
                                    if (invalidOctet || octetEnd - ipv4Pos == 0) {
                                        break;
                                    }
                                    address[ipv4Index] = (byte) octet;
                                    ipv4Index++;
                                    ipv4Pos = octetEnd;
                                }
                                if (!decoded) {
                                    return null;
                                }
                                // Four bytes were written from byteIndex - 2, so the write
                                // position moves two past the old one. IPv4 is always the last
                                // part, so the loop ends.
                                byteIndex += 2;
                                break;
                            }
                            return null;
                        }
                        pos++;
                    }
                    groupOffset = pos;
                }
                // Reads hex digits until Util.parseHexDigit returns -1. A group with no digits or
                // more than four is invalid, and each group gives two big-endian bytes.
                pos = groupOffset;
                int groupValue = 0;
                for (; pos < limit; pos++) {
                    int hexDigit = Util.parseHexDigit(input.charAt(pos));
                    if (hexDigit == -1) {
                        break;
                    }
                    groupValue = (groupValue << 4) + hexDigit;
                }
                int groupLength = pos - groupOffset;
                if (groupLength == 0 || groupLength > 4) {
                    return null;
                }
                address[byteIndex++] = (byte) (groupValue >>> 8 & 0xff);
                address[byteIndex++] = (byte) (groupValue & 0xff);
            }
            // Fewer than 16 bytes is valid only with a "::". Example "1::2": bytes 0-1 hold 1,
            // compress becomes 4, bytes 4-5 hold 2 and byteIndex ends at 6. Those two bytes move
            // to 14-15 and bytes 4 to 13 are zeroed, giving 1:0:0:0:0:0:0:2.
            if (byteIndex != 16) {
                if (compress == -1) {
                    return null;
                }
                // "::" の位置に0を詰める
                int movedCount = byteIndex - compress;
                System.arraycopy(address, compress, address, 16 - movedCount, movedCount);
                Arrays.fill(address, compress, 16 - byteIndex + compress, (byte) 0);
            }
            // The array always has 16 bytes here, so getByAddress does not reject its length.
            return InetAddress.getByAddress(address);
        } catch (Throwable thrown) {
            // Any Throwable is rethrown unchanged through sneakyThrow, so the checked
            // UnknownHostException need not be declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 位置を含むセグメントの番号を二分探索で求める
     */
    public static final int segment(SegmentedByteString byteString, int pos) {
        // Binary search of the first segments.length entries of the directory for pos + 1. The
        // result is the index of the first entry greater than pos. For entries 3, 7, 10, pos 2
        // gives 0, and pos 5 and pos 6 both give 1.
        int[] directory = byteString.getDirectory$okio();
        int key = pos + 1;
        // Only the first segments.length entries are searched, because the directory array holds
        // more entries than there are segments.
        int length = byteString.getSegments$okio().length;
        int low = 0;
        int high = length - 1;
        int index;
        while (true) {
            if (low > high) {
                index = -low - 1;
                break;
            }
            int mid = (low + high) >>> 1;
            int midValue = directory[mid];
            if (midValue < key) {
                low = mid + 1;
            } else if (midValue > key) {
                high = mid - 1;
            } else {
                index = mid;
                break;
            }
        }
        // On a miss, low is the insertion point and the complement of -low - 1 recovers it. On a
        // hit, the entry equals pos + 1, so pos is the last byte of that segment. A pos at or past
        // the last entry yields segments.length, so callers must pass a pos inside the byte
        // string.
        return index < 0 ? ~index : index;
    }

    /**
     * メッセージを行ごと、最大4000文字ずつに分けてログ出力する
     */
    public static final void androidLog(int level, String message, Throwable throwable) {
        // Level 5 is passed to Log.println as priority 5, which is Log.WARN, and every other level
        // is logged at 3, which is Log.DEBUG.
        int logLevel = 5;
        if (level != 5) {
            logLevel = 3;
        }
        if (throwable != null) {
            // The stack trace follows a newline, so it is split into lines like the rest of the
            // message.
            message = message + "\n" + Log.getStackTraceString(throwable);
        }
        int length = message.length();
        int start = 0;
        // Each line is logged on its own, and a line longer than 4000 characters is cut into
        // 4000-character chunks. Example: one 9000-character line prints as 4000, 4000 and 1000
        // characters. start = end + 1 skips the newline itself, and an empty message logs nothing.
        while (start < length) {
            int newline = StringsKt.indexOf(message, '\n', start, false);
            if (newline == -1) {
                newline = length;
            }
            while (true) {
                int end = Math.min(newline, start + 4000);
                String line = message.substring(start, end);
                Log.println(logLevel, "OkHttp", line);
                if (end >= newline) {
                    start = end + 1;
                    break;
                }
                start = end;
            }
        }
    }

    public static final boolean arrayRangeEquals(byte[] first, int firstOffset, byte[] second, int secondOffset, int byteCount) {
        // Nothing checks the bounds, so both ranges must fit their arrays or
        // ArrayIndexOutOfBoundsException is thrown. A byteCount of 0 returns true.
        for (int index = 0; index < byteCount; index++) {
            if (first[index + firstOffset] != second[index + secondOffset]) {
                return false;
            }
        }
        return true;
    }

    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        // (offset | byteCount) < 0 is true when either value is negative, because OR keeps a set
        // sign bit. Comparing size - offset with byteCount avoids the overflow that offset +
        // byteCount could cause. Example: size 10, offset 4 and byteCount 7 fail, because only 6
        // bytes remain.
        if ((offset | byteCount) < 0L || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    /**
     * ナノ秒を四捨五入して s / ms / µs 表記の6桁幅の文字列にする
     */
    public static final String formatDuration(long nanos) {
        String text;
        // Each branch adds or subtracts half a unit before the truncating division, which rounds
        // half away from zero. The thresholds sit at the rounding points, so 999_499 ns prints as
        // "999 µs" and 999_500 ns as "1 ms". The seconds unit has a trailing space so every unit
        // is three characters wide.
        if (nanos <= -999500000) {
            text = (nanos - 500000000) / 1000000000 + " s ";
        } else if (nanos <= -999500) {
            text = (nanos - 500000) / 1000000 + " ms";
        } else if (nanos <= 0L) {
            text = (nanos - 500) / 1000 + " \u00b5s";
        } else if (nanos < 999500) {
            text = (nanos + 500) / 1000 + " \u00b5s";
        } else if (nanos < 999500000) {
            text = (nanos + 500000) / 1000000 + " ms";
        } else {
            text = (nanos + 500000000) / 1000000000 + " s ";
        }
        // Right-aligns to six characters, and longer text such as "1000 s " is not cut.
        return String.format("%6s", text);
    }

    /**
     * チェック例外を宣言なしでそのまま投げ直す
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so nothing is checked at run
        // time and the original Throwable is thrown as is. The RuntimeException return value is
        // never produced; it only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}// end WebUrlUtil
