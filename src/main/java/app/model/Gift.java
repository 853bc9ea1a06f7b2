/*
 * Holds a gift's id, code, name, image URL and detail URL read from JSON, each "" when its key is
 * missing. toJson returns the parsed object.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class Gift extends JsonModel {
    public JSONObject json;

    public String giftId;

    public String giftCode;
    public String giftName;

    public String giftImageUrl;

    public String giftDetailUrl;

    @Override
    public boolean equals(Object o) {
        return giftId.equals(((Gift) o).giftId);
    }

    @Override
    public int hashCode() {
        return giftId == null ? 0 : giftId.hashCode();
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        giftId = getString(json, "giftId");
        giftCode = getString(json, "giftCode");
        giftName = getString(json, "giftName");
        giftImageUrl = getString(json, "giftImageUrl");
        giftDetailUrl = getString(json, "giftDetailUrl");
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
