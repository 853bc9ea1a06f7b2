/*
 * Holds one favourite event (six strings, a long price and the source JSON object) and converts it
 * between JSON and Android Parcels. parse reads each value by wire key and caches the object,
 * toJson writes the fields back under the same keys, and CREATOR rebuilds instances through the
 * Parcel constructor. The Parcel layout is six strings with the price as a long in fifth place,
 * then the cached JSON as text, and both Parcel methods must follow it.
 */
package net.velnebex.passport.android.model.favorite;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お気に入りイベント 情報モデル.
 *
 */
public class FavoriteEvent extends JsonModel implements Parcelable {

    /**
     * イベントID
     */
    public String eventId;

    /**
     * イベント画像URL
     */
    public String imageUrl;

    /**
     * 店舗名
     */
    public String storeName;

    /**
     * イベント名
     */
    public String eventName;

    /**
     * 価格
     */
    public long price;

    /**
     * イベント詳細URL
     */
    public String detailUrl;

    /**
     * 登録日
     */
    public String registDate;

    /** JsonObjectのキャッシュ */
    public JSONObject json;

    @Override
    public void parse(final JSONObject json) {
        // The cached object is what writeToParcel later serialises, so it must be set before the
        // instance is parcelled.
        this.json = json;
        this.eventId = getString(json, "event_id");
        this.imageUrl = getString(json, "event_img_url");
        this.storeName = getString(json, "store_name");
        this.eventName = getString(json, "event_name");
        // price is read with getLong, so toJson puts it back as a number rather than a string, and
        // it cannot be null the way the string fields can.
        this.price = getLong(json, "price");
        this.detailUrl = getString(json, "event_detail_url");
        this.registDate = getString(json, "regist_ymdhms");
    }

    @Override
    public void parseArray(final JSONArray array) {
    }

    /**
     * Mirrors parse key for key, e.g. registDate goes out under regist_ymdhms, the key parse reads
     * it from.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("event_id", eventId);
            json.put("event_img_url", imageUrl);
            json.put("store_name", storeName);
            json.put("event_name", eventName);
            json.put("price", price);
            json.put("event_detail_url", detailUrl);
            json.put("regist_ymdhms", registDate);

            return json;
        } catch (JSONException e) {
        }

        // Only reached after a failed put; it returns the json field, not the partly built local
        // object, so the result can be null.
        return json;
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FavoriteEvent> CREATOR = new Creator<FavoriteEvent>() {

        public FavoriteEvent createFromParcel(Parcel source) {
            return new FavoriteEvent(source);
        }

        public FavoriteEvent[] newArray(int size) {
            return new FavoriteEvent[size];
        }
    };

    public FavoriteEvent() {
    }

    /**
     * Must match writeToParcel: the fifth value is a long and needs readLong, so reading it as a
     * string would misalign every later field.
     */
    public FavoriteEvent(final Parcel source) {
        eventId = source.readString();
        imageUrl = source.readString();
        storeName = source.readString();
        eventName = source.readString();
        price = source.readLong();
        detailUrl = source.readString();
        registDate = source.readString();
        // A failed parse of the trailing text only prints the error and leaves json null; the
        // earlier fields stay set.
        try {
            json = new JSONObject(source.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeString(this.eventId);
        dest.writeString(this.imageUrl);
        dest.writeString(this.storeName);
        dest.writeString(this.eventName);
        dest.writeLong(this.price);
        dest.writeString(this.detailUrl);
        dest.writeString(this.registDate);
        // Throws if json is null, so a default-constructed instance needs parse before it is
        // written.
        dest.writeString(this.json.toString());
    }
}
