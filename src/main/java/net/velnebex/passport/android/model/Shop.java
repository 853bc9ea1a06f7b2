/*
 * Models a store record parsed from JSON, with address, coordinates, phone numbers, hours and
 * category text kept as fields beside the source object. parse reads each key into a typed field,
 * turning updated from a string into a long and deleted from an integer into a boolean, and toJson
 * returns the stored object as is. Unlike the other models, the parcel starts with the JSON text
 * and then carries the fields, and the Parcel constructor reads them back in that same order.
 */
package net.velnebex.passport.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop extends JsonModel implements Parcelable {

    public JSONObject json;

    public String shopCode;
    public String shopName;
    public String zipCode;
    public String address;
    public String prefName;
    public String cityName;
    /**
     * Coordinates come from getDouble and cross a parcel through writeDouble and readDouble, so
     * they keep full double precision.
     */
    public double latitude;
    public double longitude;
    public String access;
    public String tel1;
    public String tel2;
    public String businessHours1;
    public String businessHours2;
    public String businessHours3;
    public String searchKeyword;
    public String shopCategory;
    public String lineup;
    public String service;
    public String closedData;
    public long updated;
    public boolean deleted;
    public String favorite;
    public String shopUrl;

    public Shop() {
    }

    /**
     * Reads the JSON text first because writeToParcel writes it first; if it fails to parse, json
     * stays null but the reads below still go through the parcel in step with the writes.
     */
    public Shop(Parcel in) {
        try {
            this.json = new JSONObject(in.readString());
        } catch (JSONException e) {
        }

        this.shopCode = in.readString();
        this.shopName = in.readString();
        this.zipCode = in.readString();
        this.address = in.readString();
        this.prefName = in.readString();
        this.cityName = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.access = in.readString();
        this.tel1 = in.readString();
        this.tel2 = in.readString();
        this.businessHours1 = in.readString();
        this.businessHours2 = in.readString();
        this.businessHours3 = in.readString();
        this.searchKeyword = in.readString();
        this.shopCategory = in.readString();
        this.lineup = in.readString();
        this.service = in.readString();
        this.closedData = in.readString();
        this.updated = in.readLong();
        this.deleted = in.readByte() != 0;
        this.favorite = in.readString();
        this.shopUrl = in.readString();
    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;

        this.shopCode = this.getString(json, "shop_cd");
        this.shopName = this.getString(json, "shop_name");
        this.zipCode = this.getString(json, "zip_code");
        this.address = this.getString(json, "address");
        this.prefName = this.getString(json, "pref_name");
        this.cityName = this.getString(json, "city_name");
        this.latitude = this.getDouble(json, "latitude");
        this.longitude = this.getDouble(json, "longitude");
        this.access = this.getString(json, "access");
        this.tel1 = this.getString(json, "tel1");
        this.tel2 = this.getString(json, "tel2");
        // The JSON keys keep the spelling bussiness_hours while the fields are named
        // businessHours; renaming one side does not touch the other.
        this.businessHours1 = this.getString(json, "bussiness_hours1");
        this.businessHours2 = this.getString(json, "bussiness_hours2");
        this.businessHours3 = this.getString(json, "bussiness_hours3");
        this.searchKeyword = this.getString(json, "search_keyword");
        this.shopCategory = this.getString(json, "shop_category");
        this.lineup = this.getString(json, "lineup");
        this.service = this.getString(json, "service");
        this.closedData = this.getString(json, "closed_data");

        // updated arrives as a string: an empty string leaves the field at its previous value (0
        // on a new Shop), otherwise the text is parsed as a long, so "1700" gives 1700;
        // non-numeric text throws NumberFormatException out of parse.
        String tempUpdated = this.getString(json, "updated");
        if (!tempUpdated.isEmpty()) {
            this.updated = Long.parseLong(tempUpdated);
        }

        // Only an integer 1 marks the shop deleted; 0 or any other value leaves it false.
        this.deleted = (1 == this.getInt(json, "deleted"));
        this.shopUrl = this.getString(json, "shop_url");
        this.favorite = this.getString(json, "favorite");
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

    /**
     * The JSON text goes first here and deleted is a single byte; the constructor reads in the
     * same order and treats any non-zero byte as true, so both sides must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.json.toString());
        dest.writeString(this.shopCode);
        dest.writeString(this.shopName);
        dest.writeString(this.zipCode);
        dest.writeString(this.address);
        dest.writeString(this.prefName);
        dest.writeString(this.cityName);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.access);
        dest.writeString(this.tel1);
        dest.writeString(this.tel2);
        dest.writeString(this.businessHours1);
        dest.writeString(this.businessHours2);
        dest.writeString(this.businessHours3);
        dest.writeString(this.searchKeyword);
        dest.writeString(this.shopCategory);
        dest.writeString(this.lineup);
        dest.writeString(this.service);
        dest.writeString(this.closedData);
        dest.writeLong(this.updated);
        dest.writeByte((byte) (this.deleted ? 1 : 0));
        dest.writeString(this.favorite);
        dest.writeString(this.shopUrl);

    }

    public static final Creator<Shop> CREATOR = new Creator<Shop>() {
        @Override
        public Shop createFromParcel(Parcel source) {
            return new Shop(source);
        }

        @Override
        public Shop[] newArray(int size) {
            return new Shop[size];
        }
    };
}
