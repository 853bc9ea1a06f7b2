/*
 * Holds one purchase record read from JSON: the trade date and the item, work and material names
 * as strings, and right and left measurements as doubles. toJson returns the parsed object.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseRecord extends JsonModel {
    public JSONObject json;
    public String tradeDate;
    public String itemName;
    public String workName;
    public double measurementRight;
    public double measurementLeft;
    public String materialName;

    @Override
    public void parse(JSONObject json) {
        this.json = json;

        tradeDate = getString(json, "trade_date");
        itemName = getString(json, "item_name");
        workName = getString(json, "work_name");

        // A missing or non-numeric measurement reads as 0, so it looks the same as a real
        // measurement of zero.
        measurementRight = getDouble(json, "measurement_right");
        measurementLeft = getDouble(json, "measurement_left");

        materialName = getString(json, "material_name");
    }

    @Override
    public void parseArray(JSONArray array) {

    }

    @Override
    public JSONObject toJson() {
        return json;
    }
}
