/*
 * Holds a favourite store read from JSON, keeping the source object as json and four string fields
 * taken from it. toJson returns the kept object rather than building a new one, so edits to the
 * string fields do not show up in it.
 */
package net.velnebex.passport.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteStore extends JsonModel implements Parcelable {

    public JSONObject json;

    public String shopCode;
    public String shopName;
    public String shopUrl;
    public String shopImageUrl;

    public FavoriteStore() {
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;

        this.shopCode = this.getString(json, "shop_cd");
        // The image URL key is camelCase while the others are snake_case; the Parcel constructor
        // reads it under the same spelling, so both places change together.
        this.shopImageUrl = this.getString(json, "shopImageUrl");
        this.shopName = this.getString(json, "shop_name");
        this.shopUrl = this.getString(json, "shop_url");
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
        // Only shopCode and the JSON text are parcelled. When unparcelling, shopName, shopUrl and
        // shopImageUrl are read back from json.
        dest.writeString(this.shopCode);
        dest.writeString(this.json.toString());
    }

    public static final Creator<FavoriteStore> CREATOR = new Creator<FavoriteStore>() {
        @Override
        public FavoriteStore createFromParcel(Parcel source) {
            return new FavoriteStore(source);
        }

        @Override
        public FavoriteStore[] newArray(int size) {
            return new FavoriteStore[size];
        }
    };

    /**
     * If the JSON text fails to parse, shopCode is still set, json and the three derived strings
     * stay null, and the stack trace is printed.
     */
    private FavoriteStore(Parcel in) {
        this.shopCode = in.readString();
        try {
            this.json = new JSONObject(in.readString());
            this.shopImageUrl = this.getString(this.json, "shopImageUrl");
            this.shopName = this.getString(this.json, "shop_name");
            this.shopUrl = this.getString(this.json, "shop_url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
