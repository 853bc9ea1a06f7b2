/*
 * Holds a category's code and name tree read from JSON. toJson builds a new object from the two
 * fields instead of returning the parsed one.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends JsonModel {
    public JSONObject json;
    public String categoryCode;
    public String categoryNameTree;

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        categoryCode = getString(json, "category_code");
        categoryNameTree = getString(json, "category_name_tree");
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        try {
            // Before parse both fields are null, and org.json's put drops a key given a null
            // value, so the result is an empty object.
            JSONObject json = new JSONObject();
            json.put("category_code", categoryCode);
            json.put("category_name_tree", categoryNameTree);
            return json;
        } catch (JSONException e) {
            // Falls back to the last parsed object if building the new one fails.
            return this.json;
        }
    }
}
