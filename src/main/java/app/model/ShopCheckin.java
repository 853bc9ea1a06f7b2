/*
 * Holds one shop check-in read from JSON: shop name, time, stamp id, index and image, and country
 * or prefecture code and name. Missing strings become "" and missing numbers 0. toJson returns the
 * parsed object.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopCheckin extends JsonModel {
    public JSONObject json;
    public String checkinDatetime;
    public String shopName;
    public String stampImg;

    public String countryPrefCode;
    public String countryPrefName;

    public int stampId;
    public int stampIndex;

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        shopName = getString(json, "shop_name");
        checkinDatetime = getString(json, "checkin_datetime");
        stampId = getInt(json, "stamp_id");
        stampIndex = getInt(json, "stamp_index");
        stampImg = getString(json, "stamp_img");
        countryPrefCode = getString(json, "country_pref_cd");
        countryPrefName = getString(json, "country_pref_name");
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
