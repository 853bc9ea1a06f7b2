/*
 * Builds the request parameter maps that carry a time-based authentication key. computeAuthKey
 * hashes a key concatenated with a timestamp in seconds and keeps the last 16 hex digits.
 * buildCommonParams uses the current time and the app_auth_key stored in the default
 * SharedPreferences. buildFirstSaltParams uses the first_salt resource, and buildSavedParams uses
 * the stored key, both with the time captured by the constructor. The constructor sets the static
 * context and startTimestamp, so an instance must exist before the instance builders or any caller
 * read AuthParams.context.
 */
package app.net.api;

import android.content.Context;
import android.preference.PreferenceManager;

import app.image.RequestParams;

import java.math.BigInteger;
import java.security.MessageDigest;

import net.velnebex.passport.android.fi.R;

/**
 * 認証パラメータクラス
 *
 */
public class AuthParams {

    public static Context context;

    /**
     * Seconds since the epoch at construction. It is static, so a newer AuthParams changes the
     * timestamp used by every instance.
     */
    public static long startTimestamp;

    public AuthParams(Context context) {
        this.context = context;
        startTimestamp = System.currentTimeMillis() / 1000;
    }

    /**
     * 必要な認証パラメータを保有したリクエストを構築します
     *
     * @param context 　application context
     * @return 認証パラメータ
     */
    public static RequestParams buildCommonParams(Context context) {

        // Whole seconds, so two calls within the same second produce the same key.
        long timestamp = System.currentTimeMillis() / 1000;

        // Prefsから過去に生成したapp_keyを取得します
        String authKey = PreferenceManager.getDefaultSharedPreferences(context).getString("app_auth_key", ""); // nullチェック
        // A missing key falls back to "", which makes the hash depend on the timestamp alone.
        if (authKey == null || authKey.equals("")) {
            authKey = "";
        }

        // auth_keyを再生成します
        String coded = computeAuthKey(authKey, timestamp);

        // apiリクエストを生成します
        RequestParams requestParams = new RequestParams();

        // app_type
        requestParams.params.put("appType", "2");

        // barcodeNo
        String barcodeNo = PreferenceManager.getDefaultSharedPreferences(context).getString("barcodeNo", ""); // nullチェック
        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }
        // barcodeNo is always present and is "" when none is stored.
        requestParams.params.put("barcodeNo", barcodeNo);

        // app_auth_key
        requestParams.params.put("app_auth_key", coded);

        // app_timestamp
        String timestampString = String.valueOf(timestamp);
        requestParams.params.put("app_timestamp", timestampString);
        // Only this builder adds lang; the two instance builders do not.
        requestParams.params.put("lang", "ja_JP");

        return requestParams;
    }

    /**
     * キーとタイムスタンプを連結した SHA-256 ハッシュの末尾16桁を返します
     */
    public static String computeAuthKey(String authKey, long timestamp) {
        // With authKey "" and timestamp 1000, the hashed input is the string "1000".
        String key = authKey + String.valueOf(timestamp);
        String mdTotalStr = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(key.getBytes());
            // BigInteger(1, bytes) treats the digest as positive. %040x pads only to 40 digits, so
            // leading zero digits of the 64-digit hash may be dropped, but this leaves the
            // low-order digits kept below unchanged.
            mdTotalStr = String.format("%040x", new BigInteger(1, bytes));
        } catch (Exception e) {
        }
        int length = mdTotalStr.length();
        // The last 16 hex digits are the low 64 bits of the hash.
        return mdTotalStr.substring(length - 16, length);
    }

    /**
     * first_saltを用いて認証パラメータを構築します。
     *
     * @return 認証パラメータ
     */
    public final RequestParams buildFirstSaltParams() {

        // The key comes from the first_salt resource rather than from preferences, and barcodeNo
        // is sent empty.
        String auth_key = computeAuthKey(context.getString(R.string.first_salt), startTimestamp);

        RequestParams requestParams = new RequestParams();

        // app_type
        requestParams.params.put("appType", "2");

        // barcodeNo
        requestParams.params.put("barcodeNo", "");

        // app_auth_key
        requestParams.params.put("app_auth_key", auth_key);

        // app_timestamp
        String timestamp = String.valueOf(startTimestamp);
        // Uses the constructor's timestamp, the same value hashed into app_auth_key, so the two
        // parameters correspond.
        requestParams.params.put("app_timestamp", timestamp);

        return requestParams;
    }

    /**
     * 生成時のOS時刻を認証パラメータに使用し、SharedPreferencesに保存された情報を元にパラメータを構築します。
     *
     * @return 認証パラメータ
     */
    public final RequestParams buildSavedParams() {

        // Prefsから過去に生成したapp_keyを取得します
        String authKey = PreferenceManager.getDefaultSharedPreferences(context).getString("app_auth_key", ""); // nullチェック
        if (authKey == null || authKey.equals("")) {
            authKey = "";
        }

        // auth_keyを再生成します
        String coded = computeAuthKey(authKey, startTimestamp);

        // apiリクエストを生成します
        RequestParams requestParams = new RequestParams();

        // app_type
        requestParams.params.put("appType", "2");

        // barcodeNo
        String barcodeNo = PreferenceManager.getDefaultSharedPreferences(context).getString("barcodeNo", ""); // nullチェック
        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }
        requestParams.params.put("barcodeNo", barcodeNo);

        // app_auth_key
        requestParams.params.put("app_auth_key", coded);

        // app_timestamp
        String timestampString = String.valueOf(startTimestamp);
        // This is the construction time rather than the call time, and it matches the timestamp
        // hashed into coded.
        requestParams.params.put("app_timestamp", timestampString);

        String barcodeNos = PreferenceManager.getDefaultSharedPreferences(context).getString("barcodeNo", ""); // nullチェック
        if (barcodeNos == null || barcodeNos.equals("")) {
            barcodeNo = "";
        }

        return requestParams;
    }

}
