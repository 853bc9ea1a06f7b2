/*
 * Holds the mid value read from JSON, "" when the key is missing. toJson returns the parsed
 * object.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineUser extends JsonModel {
    public String mid;

    public JSONObject json;

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        mid = getString(json, "mid");
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
