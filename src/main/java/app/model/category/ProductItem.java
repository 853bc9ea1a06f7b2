/*
 * Model for one product entry. parse copies the image, material name, item name and item code from
 * snake_case keys, and toJson returns the JSON last passed to parse.
 */
package app.model.category;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductItem extends JsonModel {

    public String itemImage;
    public String materialName;
    public String itemName;
    public String itemCode;

    /**
     * Array-form input is ignored, and the fields stay as they were.
     */
    @Override
    public void parseArray(JSONArray array) {

    }

    public JSONObject json;

    @Override
    public void parse(JSONObject json) {
        this.json = json;
        this.itemImage = getString(json, "item_img");
        this.materialName = getString(json, "material_name");
        this.itemName = getString(json, "item_name");
        this.itemCode = getString(json, "item_code");
    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }
}
