/*
 * Holds an item SKU's codes and names read from JSON. toJson rebuilds an object from the five
 * fields instead of returning the parsed one.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemSku extends JsonModel {
    public JSONObject json;

    public String skuCode;
    public String itemSkuName;
    public String itemCode;
    public String itemName;
    public String skuName;

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        skuCode = getString(json, "sku_code");
        itemSkuName = getString(json, "item_sku_name");
        itemCode = getString(json, "item_code");
        itemName = getString(json, "item_name");
        skuName = getString(json, "sku_name");
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        try {
            // Keys mirror those read in parse, so parsing the result gives back the same field
            // values.
            JSONObject json = new JSONObject();
            json.put("sku_code", skuCode);
            json.put("item_sku_name", itemSkuName);
            json.put("item_code", itemCode);
            json.put("item_name", itemName);
            json.put("sku_name", skuName);
            return json;
        } catch (JSONException e) {
            // Falls back to the last parsed object if building the new one fails.
            return this.json;
        }
    }
}
