/*
 * Wraps the account-related API calls. It loads account info from the network or from the local
 * cache, registers a card, restores an account from an old barcode, and updates the device token
 * and advertising ID. It can also patch the cached card number in place. Requests other than
 * updateBarcode's start from AuthParams.buildSavedParams, add their own entries and go through the
 * inherited sendRequest with a URL from ApiUrls. loadCachedAccount and saveCreditCard share one
 * cache key: buildQueryUrl of the account-info URL plus the saved params. The device token and ad
 * ID updates funnel through requestWithAppType.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.image.CacheManager;
import app.image.RequestParams;
import app.model.Account;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.net.api.IdType;
import app.util.TextBuilder;
import app.util.AdvertisingIdFetcher;
import app.util.DebugLog;

/**
 * ユーザＡＰｌ
 */
public class AccountApi extends ApiClient {

    /**
     * Context given to the constructor and used for URL building, auth params, preferences and the
     * account cache. Some lines instead read the static ApiUrls.context, AuthParams.context or
     * MujiApplication.appContext.
     */
    public Context ownContext;

    public AccountApi(Context context) {
        super(context);
        ownContext = context;
    }

    /**
     * Deletes the cache file for one CacheManager type, named by type.toString(). CART and BARCODE
     * live under getFilesDir() and other types under getCacheDir().
     */
    public void clearCache() {
        CacheManager.CacheType type = CacheManager.CacheType.BARCODE;
        Context context = ownContext;
        File file;
        // With type fixed to BARCODE, this test is false, so the else branch picks the files
        // directory.
        if (!type.equals(CacheManager.CacheType.BARCODE) && !type.equals(CacheManager.CacheType.CART)) {
            file = new File(context.getCacheDir(), type.toString());
        } else {
            file = new File(context.getFilesDir(), type.toString());
        }
        // The exists() guard makes a repeat call a no-op when the file is already gone.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * アカウント情報を取得します
     * 
     * @param callback
     * @param apiSuccess
     */
    public void loadAccount(ResponseCallback callback, boolean apiSuccess) {
        // Fetches the account-info URL with the saved auth params. The JSON returned by
        // sendRequest is passed to callback.onSuccess here only when it is non-null, callback is
        // non-null and apiSuccess is true, so with apiSuccess false this method makes no onSuccess
        // call of its own.
        String url = new ApiUrls(ownContext).getAccountInfoUrl();
        RequestParams params = new AuthParams(ownContext).buildSavedParams();
        
		JSONObject response = sendRequest(url, callback, params, true);
        if (response != null) {
            if (callback != null && apiSuccess) {
                callback.onSuccess(response);
            }
        }
    }

    /**
     * キャッシュされたアカウント情報を読み込みます
     */
    public Account loadCachedAccount() {
        String url = new ApiUrls(ownContext).getAccountInfoUrl();
        RequestParams params = new AuthParams(ownContext).buildSavedParams();

        // Looks up the response stored under the same buildQueryUrl key that loadAccount's URL and
        // params produce. It returns null when nothing is cached, otherwise it wraps the JSON in
        // an Account.
        JSONObject response = loadCachedResponse(buildQueryUrl(url, params));
        if (response == null) {
            return null;
        }

        Account account = new Account(response);
        return account;
    }

    /**
     * MUJIカードを登録します。
     * 
     * @param barcode
     * @param callback
     */
    public void registerCreditCard(String barcode, String pin,
    		ResponseCallback callback) {
    	
        // The URL is baseUrl, then the Mpl v4 API path, then the api_link_muji_card resource path,
        // resolved through the static ApiUrls.context.
        ApiUrls apiUrls = new ApiUrls(ownContext);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        String apiUrl = TextBuilder.appendResource(ApiUrls.context, R.string.api_link_muji_card, builder);

        RequestParams params = new AuthParams(ownContext).buildSavedParams();
        // The caller's barcode is sent as creditCardNo and the pin as creditCardPin, alongside the
        // saved auth entries.
        params.params.put("creditCardNo", barcode);
        params.params.put("creditCardPin", pin);

        sendRequest(apiUrl, callback, params, false);
    }

    /***
     * バーコード更新
     */
    public void updateBarcode(IdType idType, String barcodeNo, String passWord,
                              ResponseCallback resultListener) {

        // The AuthParams instance is discarded; the lines after it read the static
        // AuthParams.context and AuthParams.startTimestamp.
        new AuthParams(ownContext);
        RequestParams newParams = new RequestParams();
        // idType is checked before any preference is read, and null throws
        // IllegalArgumentException.
        if (idType == null) {
            throw new IllegalArgumentException("\u5fa9\u5143\u30bf\u30a4\u30d7\u306f\u5fc5\u9808\u30d1\u30e9\u30e1\u30fc\u30bf\u3067\u3059\u3002");
        }

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(AuthParams.context);
        String authKey = "";
        String tmpBarcode = prefs.getString("barcodeNo", "");
        String newBarcodeNo;
        if ((tmpBarcode == null || tmpBarcode.equals("") ? "" : tmpBarcode).isEmpty()
                || (newBarcodeNo = PreferenceManager.getDefaultSharedPreferences(AuthParams.context)
                        .getString("barcodeNo", "")) == null || newBarcodeNo.equals("")) {
            newBarcodeNo = "";
        }

        // 保存済みの認証キーがなければ初期ソルトを使う
        String tmpAuthKey = PreferenceManager.getDefaultSharedPreferences(AuthParams.context)
                .getString("app_auth_key", "");
        if (!(tmpAuthKey == null || tmpAuthKey.equals("") ? "" : tmpAuthKey).isEmpty()) {
            String savedAuthKey = PreferenceManager.getDefaultSharedPreferences(AuthParams.context)
                    .getString("app_auth_key", "");
            if (savedAuthKey != null && !savedAuthKey.equals("")) {
                authKey = savedAuthKey;
            }
        } else {
            authKey = AuthParams.context.getString(R.string.first_salt);
        }
        // The hash and app_timestamp both come from the one AuthParams.startTimestamp value, so they
        // stay consistent with each other.
        String hashedAuthKey = AuthParams.computeAuthKey(authKey, AuthParams.startTimestamp);

        // newParams starts empty rather than from buildSavedParams, so these six are the only
        // entries this method puts. barcodeNo is the barcode stored on this device, while the
        // caller's barcodeNo and passWord go out as oldBarcodeNo and oldBarcodePin.
        newParams.params.put("barcodeNo", newBarcodeNo);
        newParams.params.put("app_auth_key", hashedAuthKey);
        newParams.params.put("app_timestamp", String.valueOf(AuthParams.startTimestamp));
        newParams.params.put("idType", idType.getIdType());
        newParams.params.put("oldBarcodeNo", barcodeNo);
        newParams.params.put("oldBarcodePin", passWord);

        idType.getIdType();

        String url = new ApiUrls(ownContext).getRestoreAccountUrl();
        sendRequest(url, resultListener, newParams, false);

    }

    
    /**
     * Puts appType "2" into the caller's own params object, changing it, then posts to the
     * update-account URL. Callers that already set appType "2" just have it overwritten with the
     * same value.
     */
    public final void requestWithAppType(RequestParams params, ResponseCallback callback) {
        params.params.put("appType", "2");
		String url = new ApiUrls(ownContext).getUpdateAccountUrl();
		sendRequest(url, callback, params, false);
	}

	/**
     * デバイストークンを更新します。
     * 
     * @param enable true:送信する, false:空文字を送信する
     * @param callback
     */
    public void updateDeviceToken(final boolean enable,
    		final ResponseCallback callback) {
        // Reads the device token from the "deviceTolen" preference; a missing or empty value
        // becomes "".
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ownContext);
        String tmpString = prefs.getString("deviceTolen", "");
        String deviceToken = tmpString == null || tmpString.equals("") ? "" : tmpString;
        DebugLog.log("updateAccount deviceToken:" + deviceToken);

            final String finalDeviceToken = deviceToken;
            AdvertisingIdFetcher fetcher = new AdvertisingIdFetcher(MujiApplication.appContext);
            // The request is sent from inside the fetcher callbacks, so nothing goes out until
            // fetchAdvertisingId reports an ID or a failure. enable, callback and the token are
            // captured for that later call.
            fetcher.fetchAdvertisingId(new AdvertisingIdFetcher.AdvertisingIdCallback() {

                @Override
                public void onAdvertisingIdFetched(String adID, boolean isLimitAdTracking) {
                    RequestParams params = null;
                    // adID is added only when ad tracking is not limited. The limited branch sends
                    // the same params as the failure path, with no adID. With enable false, every
                    // branch sends deviceToken as "".
                    if (!isLimitAdTracking) {
                        params = new AuthParams(ownContext).buildSavedParams();
                        params.params.put("deviceToken", enable ? finalDeviceToken : "");
                        params.params.put("adID", adID);
                        params.params.put("appType", "2");
                    } else {
                        params = new AuthParams(ownContext).buildSavedParams();
                        params.params.put("deviceToken", enable ? finalDeviceToken : "");
                        params.params.put("appType", "2");
                    }
                    requestWithAppType(params, callback);
                }

                @Override
                public void onAdvertisingIdFailed() {
                	RequestParams params = new AuthParams(ownContext).buildSavedParams();
                    params.params.put("deviceToken", enable ? finalDeviceToken : "");
                    params.params.put("appType", "2");
                    requestWithAppType(params, callback);
                }
            });
    }

    /**
     * Sends the saved auth params plus adID with no deviceToken entry, so only the ad ID is
     * updated here.
     */
    public void updateAdId(String adId, ResponseCallback result) {
    	
    	RequestParams params = new AuthParams(ownContext).buildSavedParams();
        params.params.put("adID", adId);
        params.params.put("appType", "2");
        requestWithAppType(params, result);
    }

    /**
     * ローカルのアカウントキャッシュのカード番号欄を上書きします。
     * 
     * @param barcode
     */
    public void saveCreditCard(String barcode) {
        // Uses the same cache key as loadCachedAccount, so the next loadCachedAccount reads the
        // patched JSON. With nothing cached, it returns without writing anything.
        String url = new ApiUrls(ownContext).getAccountInfoUrl();
        RequestParams params = new AuthParams(ownContext).buildSavedParams();
        String queryUrl = buildQueryUrl(url, params);
        JSONObject cached = loadCachedResponse(queryUrl);
        if (cached == null)
            return;
        // A JSONException skips the write and leaves the cached file as it was.
        try {
            cached.put("creditCardNo", barcode);
            // The whole cached object is written back, with only creditCardNo replaced.
            CacheManager.writeApiFile(ownContext, queryUrl, cached.toString()
                    .getBytes());
        } catch (JSONException e) {
        }
    }

    /**
     * Method-less marker type; ListenerCallback casts it to MyPageDataListener, so objects passed
     * there must be that type.
     */
    public interface ResultListener {
    }

    public interface FinishListener {
        public void onFinish();
    }
}
