/*
 * Records which social accounts are linked. Each has_* value counts as linked only when it is
 * exactly 1; a missing value, 0 or any other number gives false. toJson returns the parsed object.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnsStatus extends JsonModel {
    public boolean hasFacebook;
    public boolean hasTwitter;
    public boolean hasMixi;
    public JSONObject json;

    public SnsStatus(JSONObject json) {
        parse(json);
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        hasFacebook = getInt(json, "has_facebook") == 1;
        hasTwitter = getInt(json, "has_twitter") == 1;
        hasMixi = getInt(json, "has_mixi") == 1;
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
