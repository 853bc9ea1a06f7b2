/*
 * Holds one cart entry read from a JSON object, keeping the object itself beside the jan and
 * quantity strings taken from it. parse stores the source object and toJson hands that same object
 * back. The Parcelable methods write jan, quantity and the object's JSON text in that order, and
 * the private constructor reads them back in that order.
 */
package net.velnebex.passport.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartItem extends JsonModel implements Parcelable {

    public JSONObject json;

    public String jan;
    public String quantity;

    public CartItem() {
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;

        this.jan = getString(json, "jan");
        // quantity stays a string read from the qty key, whereas Delivery reads the same key as an
        // int.
        this.quantity = getString(json, "qty");
    }

    @Override
    public void parseArray(JSONArray values) {

    }

    @Override
    public JSONObject toJson() {
        return this.json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads these three strings back in exactly this order.
        dest.writeString(this.jan);
        dest.writeString(this.quantity);
        dest.writeString(this.json.toString());
    }

    public static final Creator<CartItem> CREATOR = new Creator<CartItem>() {
        @Override
        public CartItem createFromParcel(Parcel source) {
            return new CartItem(source);
        }

        @Override
        public CartItem[] newArray(int size) {
            return new CartItem[size];
        }
    };

    private CartItem(Parcel in) {
        this.jan = in.readString();
        this.quantity = in.readString();
        try {
            this.json = new JSONObject(in.readString());
        } catch (JSONException e) {
        }
    }
}
