/*
 * Model for one category. It reads the category name and the "subcategories" array, parsing each
 * entry into a Subcategory, and keeps the source JSON, which toJson returns unchanged.
 */
package app.model.category;

import app.model.JsonModel;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryNode extends JsonModel {

    public String categoryName;
    public List<Subcategory> subcategories;

    @Override
    public void parseArray(JSONArray array) {

    }

    public JSONObject json;

    @SneakyThrows
    @Override
    public void parse(JSONObject json) {
        this.json = json;
        this.categoryName = getString(json, "categoryName");
        JSONArray array = getJsonArray(json, "subcategories");
        subcategories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Subcategory subcategory = new Subcategory();
            subcategory.parse(array.getJSONObject(i));
            subcategories.add(subcategory);
        }
    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }
}
