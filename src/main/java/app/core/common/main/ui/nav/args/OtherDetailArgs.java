/*
 * Reads one required and two optional strings from a navigation Bundle into a HashMap keyed by
 * argument name, and returns them through getters that cast each stored value back to String.
 */
package app.core.common.main.ui.nav.args;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Navigation arguments of other_detail_web_view: web_view_url (required, non-null), item_code and
 * shop_code (optional, may be null).
 */
public class OtherDetailArgs {

    public final HashMap values = new HashMap();

    public static OtherDetailArgs fromBundle(Bundle bundle) {
        OtherDetailArgs args = new OtherDetailArgs();
        // The class loader is set before the first read, so the bundle unparcels its contents with
        // this app's classes.
        bundle.setClassLoader(OtherDetailArgs.class.getClassLoader());
        if (!bundle.containsKey("web_view_url")) {
            // A missing key and a key holding null are told apart: both throw, with different
            // messages.
            throw new IllegalArgumentException("Required argument \"web_view_url\" is missing and does not have an android:defaultValue");
        }
        String webViewUrl = bundle.getString("web_view_url");
        if (webViewUrl == null) {
            throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
        }
        args.values.put("web_view_url", webViewUrl);
        // Absent optional keys are stored as the null that getString returns for them, so their
        // getters return null.
        args.values.put("item_code", bundle.getString("item_code"));
        args.values.put("shop_code", bundle.getString("shop_code"));
        return args;
    }

    public String getWebViewUrl() {
        return (String) values.get("web_view_url");
    }

    public String getItemCode() {
        return (String) values.get("item_code");
    }

    public String getShopCode() {
        return (String) values.get("shop_code");
    }
}
