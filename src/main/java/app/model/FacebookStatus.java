/*
 * Holds the fb_status integer read from JSON, 0 when it is absent or not numeric. The constructor
 * and parse both store the object that toJson returns.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookStatus extends JsonModel {
    public JSONObject json;
    public int fbStatus;

    public FacebookStatus(JSONObject json) {
        this.json = json;
        fbStatus = getInt(json, "fb_status");
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        fbStatus = getInt(json, "fb_status");
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
