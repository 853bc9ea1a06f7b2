/*
 * Models one delivery line parsed from a JSON object. parse copies the keyed values into typed
 * fields, toJson builds a fresh object from those fields under the same keys, and the Parcelable
 * pair writes and reads the fields in one fixed order. flagged is never set by parse or written by
 * toJson; it travels only through the parcel. Equality and hashing depend on jan alone, so two
 * deliveries with the same jan count as the same entry in sets and maps.
 */
package net.velnebex.passport.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Delivery extends JsonModel implements Parcelable {

    public JSONObject json;

    public String jan;
    public String itemName;
    public String imageUrl;
    public String size;
    public String color;
    public long price;
    public String shopCode;
    public String delFlag;
    public int quantity;
    public int sequenceNo;
    public String addDate;
    public String materialName;
    public boolean flagged;

    public Delivery() {
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;

        this.jan = this.getString(json, "jan");
        this.itemName = this.getString(json, "item_name");
        this.imageUrl = this.getString(json, "item_img_url");
        this.size = this.getString(json, "size");
        this.color = this.getString(json, "color");
        this.price = this.getLong(json, "price");
        this.shopCode = this.getString(json, "shop_cd");
        this.delFlag = this.getString(json, "del_flag");
        this.quantity = this.getInt(json, "qty");
        this.sequenceNo = this.getInt(json, "sequence_no");
        this.addDate = this.getString(json, "add_date");
        this.materialName = this.getString(json, "material_name");
    }

    @Override
    public void parseArray(JSONArray values) {

    }

    /**
     * Builds a new object from the current field values, so edits made to the public fields after
     * parse show up in the result; if a put throws JSONException, the object stored by parse is
     * returned instead.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();

            obj.put("jan", this.jan);
            obj.put("item_name", this.itemName);
            obj.put("item_img_url", this.imageUrl);
            obj.put("size", this.size);
            obj.put("color", this.color);
            obj.put("price", this.price);
            obj.put("shop_cd", this.shopCode);
            obj.put("del_flag", this.delFlag);
            obj.put("qty", this.quantity);
            obj.put("sequence_no", this.sequenceNo);
            obj.put("add_date", this.addDate);
            obj.put("material_name", this.materialName);

            return obj;
        } catch (JSONException e) {
            return this.json;
        }
    }

    /**
     * Compares jan strings only, so fields such as quantity or sequenceNo may differ between equal
     * deliveries; the instanceof test also turns away null, and hashCode uses the same field to
     * keep the equals and hashCode contract.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Delivery)) {
            return false;
        }
        Delivery toTest = (Delivery)obj;
        return toTest.jan.equals(this.jan);
    }

    @Override
    public int hashCode() {
        return jan.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the parcel layout: the Parcel constructor reads the same sequence, so a
     * new field must go in at the same position on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.jan);
        dest.writeString(this.itemName);
        dest.writeString(this.imageUrl);
        dest.writeString(this.size);
        dest.writeString(this.color);
        dest.writeLong(this.price);
        dest.writeString(this.shopCode);
        dest.writeString(this.delFlag);
        dest.writeInt(this.quantity);
        dest.writeInt(this.sequenceNo);
        dest.writeString(this.addDate);
        dest.writeString(this.materialName);
        // The boolean goes as one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        dest.writeByte((byte) (this.flagged ? 1 : 0));
    }

    public static final Creator<Delivery> CREATOR = new Creator<Delivery>() {
        @Override
        public Delivery createFromParcel(Parcel source) {
            return new Delivery(source);
        }

        @Override
        public Delivery[] newArray(int size) {
            return new Delivery[size];
        }
    };

    public Delivery(Parcel in) {
        this.jan = in.readString();
        this.itemName = in.readString();
        this.imageUrl = in.readString();
        this.size = in.readString();
        this.color = in.readString();
        this.price = in.readLong();
        this.shopCode = in.readString();
        this.delFlag = in.readString();
        this.quantity = in.readInt();
        this.sequenceNo = in.readInt();
        this.addDate = in.readString();
        this.materialName = in.readString();
        this.flagged = in.readByte() == 0 ? false : true;
    }
}
