/*
 * Holds a stamp's mile value, index and image URL template read from JSON. It resolves the {size}
 * placeholder in the URL to suit the screen density.
 */
package app.model;

import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONObject;

public class Stamp extends JsonModel {
    public JSONObject json;

    public int mile;
    public int stampIndex;
    public String stampImg;

    public Stamp(JSONObject json) {
        parse(json);
    }

    /**
     * Replaces every {size} with 375 below density 2.0 and with 500 otherwise; for example 1.5
     * gives 375 and 3.0 gives 500. A null or empty URL is returned unchanged.
     */
    public String getStampImageUrl(Resources res) {
        if (stampImg == null || stampImg.isEmpty()) {
            return stampImg;
        }
        float density = res.getDisplayMetrics().density;
        if (density < 2.0f) {
            return stampImg.replace("{size}", "375");
        } else {
            return stampImg.replace("{size}", "500");
        }
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        mile = getInt(json, "mile");
        stampIndex = getInt(json, "stamp_index");
        stampImg = getString(json, "stamp_img");
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
