/*
 * Model for a page-history list. parse turns each entry of "page_history" into a ProductItem, and
 * toJson hands back the JSON last given to parse.
 */
package app.model.category;

import app.model.JsonModel;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageHistory extends JsonModel {

    public List<ProductItem> pages;

    public PageHistory(JSONObject json) {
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
     * Leaves pages null until parse is called.
     */
    public PageHistory() {
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    public JSONObject json;

    @SneakyThrows
    @Override
    public void parse(JSONObject json) {
        this.json = json;
        JSONArray array = getJsonArray(json, "page_history");
        // pages is replaced on every parse. An absent or empty array gives an empty list rather
        // than null.
        pages = new ArrayList<>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                ProductItem page = new ProductItem();
                page.parse(array.getJSONObject(i));
                pages.add(page);
            }
        }
    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }
}
