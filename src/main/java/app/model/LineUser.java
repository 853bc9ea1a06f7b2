package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only mid is kept as a field; toJson returns the parsed object.
 */
public class LineUser extends JsonModel {
    public String mid;

    public JSONObject json;

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        String displayName = getString(json, "displayName");
        mid = getString(json, "mid");
        String pictureUrl = getString(json, "pictureUrl");
        String statusMessage = getString(json, "statusMessage");
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
