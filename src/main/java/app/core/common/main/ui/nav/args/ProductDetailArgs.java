/*
 * Copies the product detail destination's arguments from a navigation Bundle into a HashMap and
 * reads them back with String casts; fromBundle throws IllegalArgumentException when the URL is
 * absent or null.
 */
package app.core.common.main.ui.nav.args;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Navigation arguments of product_detail_web_view: web_view_url (required, non-null) and
 * product_code (optional, may be null).
 */
public class ProductDetailArgs {

    public final HashMap values = new HashMap();

    public static ProductDetailArgs fromBundle(Bundle bundle) {
        ProductDetailArgs args = new ProductDetailArgs();
        // The loader is set before any read, so unparceling uses this app's classes.
        bundle.setClassLoader(ProductDetailArgs.class.getClassLoader());
        if (!bundle.containsKey("web_view_url")) {
            throw new IllegalArgumentException("Required argument \"web_view_url\" is missing and does not have an android:defaultValue");
        }
        String webViewUrl = bundle.getString("web_view_url");
        // A key that is present but holds null is rejected separately from a missing key.
        if (webViewUrl == null) {
            throw new IllegalArgumentException("Argument \"web_view_url\" is marked as non-null but was passed a null value.");
        }
        args.values.put("web_view_url", webViewUrl);
        // An absent product_code is stored as null, so getProductCode returns null for it.
        args.values.put("product_code", bundle.getString("product_code"));
        return args;
    }

    public String getWebViewUrl() {
        return (String) values.get("web_view_url");
    }

    public String getProductCode() {
        return (String) values.get("product_code");
    }
}
