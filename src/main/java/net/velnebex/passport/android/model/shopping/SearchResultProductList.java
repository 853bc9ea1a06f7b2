/*
 * Copies four string fields out of one product object and keeps that object, which toJson returns
 * as it is. parseArray does nothing, so callers build lists one object at a time.
 */
package net.velnebex.passport.android.model.shopping;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One product of the shopping page's search result list.
 */
public class SearchResultProductList extends JsonModel {

    public String imageUrl;
    public String categoryName;
    public String productName;
    public String productUrl;

    /**
     * The very object given to parse, not a copy, so later changes to it show in toJson.
     */
    public JSONObject json;

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        this.imageUrl = getString(json, "imageUrl");
        this.categoryName = getString(json, "categoryName");
        this.productName = getString(json, "productName");
        this.productUrl = getString(json, "productUrl");
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }
}
