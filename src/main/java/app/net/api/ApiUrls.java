/*
 * Builds the endpoint URLs for the app's HTTP API from string resources. The constructor joins the
 * domain, location code, language code and "app" into a base URL, adding a "/" after each part
 * only where one is missing, and stores it with the Context in static fields. Each endpoint getter
 * then appends buildApiPath(server, version) and an endpoint resource string to that base. A
 * constructor must run before any getter or before other classes read ApiUrls.baseUrl or
 * ApiUrls.context, and each new instance overwrites both statics for every caller.
 */
package app.net.api;

import android.content.Context;

import net.velnebex.passport.android.fi.R;

/**
 * API の URL を構築するクラス
 *
 */

public class ApiUrls {

    /**
     * Static, so every instance and the request classes share it; it is only as current as the
     * last constructor call.
     */
    public static Context context;

    /**
     * 構築された API のベース URL
     */
    public static String baseUrl;

    public ApiUrls(Context context) {

        // Writes the static field through this, so the last constructed instance decides which
        // Context the getters use.
        this.context = context;

        // 1. 基本 URL の構築
        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(context.getString(R.string.url_corporate_domain));
        // Each part is followed by exactly one joining slash: a domain "d" becomes "d/", while
        // "d/" is left as is.
        if (!endsWithSlash(urlBuilder.toString())) {
            urlBuilder.append("/");
        }

        // With location "fi" the builder grows from "d/" to "d/fi/", and the language code is
        // handled the same way.
        urlBuilder.append(context.getString(R.string.url_location_code_fi)); // 国コードを追加
        if (!endsWithSlash(urlBuilder.toString())) {
            urlBuilder.append("/");
        }

        urlBuilder.append(context.getString(R.string.url_language_code_fi)); // 言語コードを追加
        if (!endsWithSlash(urlBuilder.toString())) {
            urlBuilder.append("/");
        }

        // "app" パスを必ず追加
        urlBuilder.append("app");
        // スラッシュ終わりではなかった場合は付加
        if (!endsWithSlash(urlBuilder.toString())) {
            urlBuilder.append("/");
        }


        // 最終的に構築されたベース URL を保存
        String finalBaseUrl = urlBuilder.toString();
        // Replaces any base URL built earlier; callers read this static directly.
        baseUrl = finalBaseUrl;

    }

    /**
     * 指定されたサーバー名とバージョンに基づいて API パスを構築します。
     *
     * @param serverName 使用するサーバー列挙型 (ServerName.Mpl など)
     * @param version    使用するAPIバージョン (ApiVersion.v4 など)
     * @return 構築されたAPIパス ("api/mpl/v4" など)
     */
    public final String buildApiPath(ServerName serverName, ApiVersion version) {
        // For ServerName.Mpl and ApiVersion.v4 this gives "api/mpl/v4", with no slash at either
        // end, so it attaches directly to the slash-terminated baseUrl.
        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("api").append("/");
        apiPathBuilder.append(serverName.getServerName()).append("/");
        apiPathBuilder.append(version.getVersion());
        String constructedApiPath = apiPathBuilder.toString();
        return constructedApiPath;
    }

    /**
     * アカウント情報取得API
     */
    public String getAccountInfoUrl() {
        // Result is baseUrl + "api/mpl/v4" + the account-info resource, with no separator added
        // between the version and the resource.
        StringBuilder stringBuilder = new StringBuilder();
        /* URL+管理ドメインxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(baseUrl);
        /* API+バージョンxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(buildApiPath(ServerName.Mpl, ApiVersion.v4));
        /* APIxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(context.getString(R.string.api_get_account_info));

        return stringBuilder.toString();
    }

    /**
     * アカウント復元API
     */
    public String getRestoreAccountUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        /* URL+管理ドメインxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(baseUrl);
        /* API+バージョンxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(buildApiPath(ServerName.Mpl, ApiVersion.v4));
        /* APIxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(context.getString(R.string.api_restore_account));

        return stringBuilder.toString();
    }

    /**
     * 登録情報更新API
     */
    public String getUpdateAccountUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        /* URL+管理ドメインxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(baseUrl);
        /* API+バージョンxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(buildApiPath(ServerName.Mpl, ApiVersion.v4));
        /* APIxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(context.getString(R.string.api_update_account));

        return stringBuilder.toString();
    }

    /**
     * プッシュ通知設定情報API
     */
    public String getPushStatusUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        /* URL+管理ドメインxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(baseUrl);
        /* API+バージョンxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(buildApiPath(ServerName.Mpl, ApiVersion.v4));
        /* APIxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(context.getString(R.string.api_get_push_status));

        return stringBuilder.toString();
    }

    /**
     * ショッピングページ基本情報API
     */
    public String getShoppingPageInfoUrl() {
        // Uses the cms server at v1 rather than mpl at v4, giving baseUrl + "api/cms/v1" +
        // resource.
        StringBuilder stringBuilder = new StringBuilder();
        /* URL+管理ドメインxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(baseUrl);
        /* API+バージョンxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(buildApiPath(ServerName.Cms, ApiVersion.v1));
        /* APIxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(context.getString(R.string.api_get_shopping_page_info));

        return stringBuilder.toString();
    }


    /**
     * 一般リスト取得API
     */
    public String getGeneralListUrl() {
        // Uses the apl server at v1: baseUrl + "api/apl/v1" + resource.
        StringBuilder stringBuilder = new StringBuilder();
        /* URL+管理ドメインxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(baseUrl);
        /* API+バージョンxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(buildApiPath(ServerName.Apl, ApiVersion.v1));
        /* APIxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx */
        stringBuilder.append(context.getString(R.string.api_get_general_list));

        return stringBuilder.toString();
    }

    /**
     * ヘルパーメソッド: 文字列の最後の文字がスラッシュか確認
     */
    public final boolean endsWithSlash(String url) {
        // Compares only the last character. An empty string makes substring(-1) throw
        // StringIndexOutOfBoundsException, and null throws NullPointerException.
        return url.substring(url.length() - 1).equals("/");
    }

    /**
     * APIバージョンの列挙
     */
    public enum ApiVersion {
        /**
         * Each constant's string is the literal version segment placed in the path.
         */
        v1("v1"),
        v2("v2"),
        v3("v3"),
        v4("v4");

        public String version;

        ApiVersion(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * サーバー名の列挙
     */
    public enum ServerName {
        /**
         * Each constant's string is the lowercase server segment placed after "api/".
         */
        Apl("apl"),
        Event("event"),
        Cms("cms"),
        Mpl("mpl"),
        CityToGo("citytogo"),
        ;

        public String serverName;

        ServerName(String serverName) {
            this.serverName = serverName;
        }

        public String getServerName() {
            return serverName;
        }
    }
}
