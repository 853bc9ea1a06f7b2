/*
 * Model for a subcategory entry as filled by CategoryNode. parse reads the image and URL from
 * snake_case keys and the name from "subcategoryName", and toJson returns the JSON last passed to
 * parse.
 */
package app.model.category;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subcategory extends JsonModel {

    public String subcategoryName;
    public String subcategoryImage;
    public String subcategoryUrl;

    @Override
    public void parseArray(JSONArray array) {

    }

    public JSONObject json;

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        this.subcategoryImage = getString(json, "subcategory_img");
        this.subcategoryName = getString(json, "subcategoryName");
        this.subcategoryUrl = getString(json, "subcategory_url");
    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }
}
