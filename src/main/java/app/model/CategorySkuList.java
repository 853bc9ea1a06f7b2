/*
 * Model for a response holding two lists: categories from "category_list" and SKUs from
 * "sku_list". Each entry is parsed by its own model. The raw JSON is kept so toJson can fall back
 * to it.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySkuList extends JsonModel {

    public List<Category> categories;
    public List<ItemSku> skus;

    public CategorySkuList(JSONObject json) {
        try {
            parse(json);
        } catch (Exception e) {
            // parse() throws JSONException without declaring it; anything else passes through
            if (!(e instanceof JSONException)) {
                throw e;
            }
            e.printStackTrace();
        }
    }

    /**
     * Array-form input is ignored, and the fields stay as they were.
     */
    @Override
    public void parseArray(JSONArray array) {

    }

    public JSONObject json;

    @SneakyThrows
    @Override
    public void parse(JSONObject json) {
        this.json = json;
        JSONArray array = getJsonArray(json, "category_list");
        // Both lists are replaced on every parse. An absent or empty array gives an empty list,
        // not null, so toJson and callers can iterate without null checks after parsing.
        this.categories = new ArrayList<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                Category category = new Category();
                category.parse(array.getJSONObject(i));
                categories.add(category);
            }
        }
        array = getJsonArray(json, "sku_list");
        this.skus = new ArrayList<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                ItemSku sku = new ItemSku();
                sku.parse(array.getJSONObject(i));
                skus.add(sku);
            }
        }
    }

    /**
     * Rebuilds JSON from the current lists, so edits to categories or skus are reflected. If
     * building fails, it returns the JSON last passed to parse.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            JSONArray skuArray = new JSONArray();
            if (skus != null) {
                for (ItemSku sku : skus) {
                    skuArray.put(sku.toJson());
                }
            }
            JSONArray categoryArray = new JSONArray();
            if (categories != null) {
                for (Category category : categories) {
                    categoryArray.put(category.toJson());
                }
            }
            json.put("sku_list", skuArray);
            json.put("category_list", categoryArray);
            return json;
        } catch (JSONException e) {
            return this.json;
        }
    }
}
