/*
 * Represents a product from a favourites list parsed from JSON. parse copies string and numeric
 * values into fields and turns five integer keys into booleans, and toJson builds a new object
 * with those booleans written back as 1 or 0. The Parcelable pair carries every field plus the
 * JSON text of the object given to parse, in one fixed order, so a copy read from a parcel holds a
 * re-parsed copy of that source object rather than the one toJson would build.
 */
package net.velnebex.passport.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteProduct extends JsonModel implements Parcelable {

    public JSONObject json;

    public String jan;
    public String itemName;
    public String size;
    public String color;
    public String shopCode;
    public String delFlag;
    public boolean webFlag;
    public long price;
    public String imageUrl;
    public String materialName;
    public String skuName;
    public String addDate;
    public boolean noExistItemSummary;
    public boolean noNetHandling;
    public boolean noInventory;
    public boolean addCartButtonFlag;

    public FavoriteProduct() {
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;

        this.jan = this.getString(json, "jan");
        this.itemName = this.getString(json, "item_name");
        this.size = this.getString(json, "size");
        this.color = this.getString(json, "color");
        this.shopCode = this.getString(json, "shop_cd");
        this.delFlag = this.getString(json, "del_flag");
        // Only an exact 1 maps to true; 0, 2 or any other number gives false, and the four flag
        // keys below follow the same rule.
        this.webFlag = this.getInt(json, "web_flag") == 1 ? true : false;
        this.price = this.getLong(json, "price");
        this.imageUrl = this.getString(json, "item_img_url");
        this.materialName = this.getString(json, "material_name");
        this.skuName = this.getString(json, "sku_name");
        this.addDate = this.getString(json, "add_date");
        // These four keys are camelCase, unlike the snake_case keys above, and toJson writes them
        // back under the same spelling.
        this.noExistItemSummary = this.getInt(json, "noExistItemSummary") == 1 ? true : false;
        this.noNetHandling = this.getInt(json, "noNetHandling") == 1 ? true : false;
        this.noInventory = this.getInt(json, "noInventory") == 1 ? true : false;
        this.addCartButtonFlag = this.getInt(json, "addCartButtonFlag") == 1 ? true : false;
    }

    @Override
    public void parseArray(JSONArray values) {

    }

    /**
     * Returns a new object built from the fields, so changes to the public fields after parse are
     * reflected; booleans go out as 1 or 0, matching what parse accepts, so parse(toJson())
     * restores the same flags. On JSONException the object stored by parse is returned.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();

            obj.put("jan", this.jan);
            obj.put("item_name", this.itemName);
            obj.put("size", this.size);
            obj.put("color", this.color);
            obj.put("shop_cd", this.shopCode);
            obj.put("del_flag", this.delFlag);
            obj.put("web_flag", this.webFlag ? 1 : 0);
            obj.put("price", this.price);
            obj.put("item_img_url", this.imageUrl);
            obj.put("material_name", this.materialName);
            obj.put("sku_name", this.skuName);
            obj.put("add_date", this.addDate);
            obj.put("noExistItemSummary", this.noExistItemSummary ? 1: 0);
            obj.put("noNetHandling", this.noNetHandling ? 1: 0);
            obj.put("noInventory", this.noInventory ? 1: 0);
            obj.put("addCartButtonFlag", this.addCartButtonFlag ? 1: 0);

            return obj;
        } catch (JSONException e) {
            return this.json;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as full ints, not bytes, and the JSON text comes last; the private
     * constructor must read in exactly this order, for example webFlag as the seventh value, right
     * before price as a long.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.jan);
        dest.writeString(this.itemName);
        dest.writeString(this.size);
        dest.writeString(this.color);
        dest.writeString(this.shopCode);
        dest.writeString(this.delFlag);
        dest.writeInt(this.webFlag ? 1 : 0);
        dest.writeLong(this.price);
        dest.writeString(this.imageUrl);
        dest.writeString(this.materialName);
        dest.writeString(this.skuName);
        dest.writeString(this.addDate);
        dest.writeInt(this.noExistItemSummary ? 1 : 0);
        dest.writeInt(this.noNetHandling ? 1 : 0);
        dest.writeInt(this.noInventory ? 1 : 0);
        dest.writeInt(this.addCartButtonFlag ? 1 : 0);
        dest.writeString(this.json.toString());
    }

    public static final Creator<FavoriteProduct> CREATOR = new Creator<FavoriteProduct>() {
        @Override
        public FavoriteProduct createFromParcel(Parcel source) {
            return new FavoriteProduct(source);
        }

        @Override
        public FavoriteProduct[] newArray(int size) {
            return new FavoriteProduct[size];
        }
    };

    /**
     * Rebuilds the fields in write order and then parses the trailing JSON text; if that text
     * fails to parse, the other fields are already set, json is left null and the stack trace is
     * printed.
     */
    private FavoriteProduct(Parcel in) {
        this.jan = in.readString();
        this.itemName = in.readString();
        this.size = in.readString();
        this.color = in.readString();
        this.shopCode = in.readString();
        this.delFlag = in.readString();
        this.webFlag = in.readInt() == 1 ? true : false;
        this.price = in.readLong();
        this.imageUrl = in.readString();
        this.materialName = in.readString();
        this.skuName = in.readString();
        this.addDate = in.readString();
        this.noExistItemSummary = in.readInt() == 1 ? true : false;
        this.noNetHandling = in.readInt() == 1 ? true : false;
        this.noInventory = in.readInt() == 1 ? true : false;
        this.addCartButtonFlag = in.readInt() == 1 ? true : false;

        try {
            this.json = new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
