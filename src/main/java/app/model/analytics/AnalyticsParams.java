/*
 * Holds analytics variables and turns them into a map whose keys carry a "&&" prefix.
 */
package app.model.analytics;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * 解析用パラメータを保持するクラスです。
 */
@SuppressWarnings("unused")
public class AnalyticsParams {

    public String mode = "mp";
    public String channel = "mp";
    public String value1;
    public String value86;
    public String value90;
    public String value95;
    public String value101 = "fi";

    public String products;
    public String events;

    public AnalyticsParams() {
    }

    public AnalyticsParams(String ch, String v86, String v90, String v95, String v101, String events) {
        value1 = null;
        value86 = v86;
        value90 = null;
        value95 = null;
        value101 = "fi";

        products = null;

        this.events = events;
    }

    /**
     * Leaves out every null or empty value and never includes mode. With the no-argument
     * constructor, the map holds only "&&ch" = "mp" and "&&v101" = "fi".
     */
    public HashMap<String, String> toParamMap() {
        HashMap<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(channel))
            params.put("&&ch", channel);
        if (!TextUtils.isEmpty(value1))
            params.put("&&v1", value1);
        if (!TextUtils.isEmpty(value86))
            params.put("&&v86", value86);
        if (!TextUtils.isEmpty(value90))
            params.put("&&v90", value90);
        if (!TextUtils.isEmpty(value95))
            params.put("&&v95", value95);
        if (!TextUtils.isEmpty(value101))
            params.put("&&v101", value101);

        if (!TextUtils.isEmpty(products))
            params.put("&&products", products);

        if (!TextUtils.isEmpty(events))
            params.put("&&events", events);

        return params;
    }
}
