/*
 * Models one event listed for a shop: image, name, detail link, store name and start and end dates
 * as strings, plus the JSON object they were read from. parse fills the fields by key and caches
 * the object, toJson rebuilds an object with the same keys, and the Parcel pair moves the instance
 * between components. Unlike the favourite models, the Parcel layout puts the cached JSON text
 * first, followed by the six strings.
 */
package net.velnebex.passport.android.model.myshop;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Events extends JsonModel implements Parcelable {
    public String imageUrl;
    public String eventName;
    public String detailUrl;
    public String storeName;
    public String startDate;
    public String endDate;
    public JSONObject json;

    /** {@inheritDoc} */
    @Override
    public void parse(final JSONObject json) {
         // Cached so writeToParcel can send the whole source object, including keys that have no
         // field here.
         this.json = json;

         this.imageUrl = getString(json, "event_img_url");
         this.eventName = getString(json, "event_name");
         this.detailUrl = getString(json, "event_detail_url");
         this.storeName = getString(json, "store_name");
         this.startDate = getString(json, "event_start_ymd");
         this.endDate = getString(json, "event_end_ymd");
    }

    /** {@inheritDoc} */
    @Override
    public void parseArray(final JSONArray array) {
    }

    /**
     * Writes only the six mapped keys, so any extra keys in the cached json are not in the result.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject json =  new JSONObject();
            json.put("event_img_url", imageUrl);
            json.put("event_name", eventName);
            json.put("event_detail_url", detailUrl);
            json.put("store_name", storeName);
            json.put("event_start_ymd", startDate);
            json.put("event_end_ymd", endDate);
            return json;
        } catch (JSONException e) {
        }

        // Reached after a failed put; the try's local object is out of scope, so the cached field
        // is returned, possibly null.
        return json;
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Events> CREATOR = new Creator<Events>() {
        public Events createFromParcel(Parcel source) {
            return new Events(source);
        }
        public Events[] newArray(int size) {
            return new Events[size];
        }
    };

    /**
     * The JSON text comes first here because writeToParcel writes it first; the six strings then
     * follow in the same order as the writes.
     */
    public Events(final Parcel source) {
        try {
            // An unparseable string is ignored silently and leaves json null, but the string is
            // still consumed, so the later reads stay aligned.
            json = new JSONObject(source.readString());
        } catch (JSONException e) {
        }

        imageUrl = source.readString();
        eventName = source.readString();
        detailUrl = source.readString();
        storeName = source.readString();
        startDate = source.readString();
        endDate = source.readString();
    }

    public Events() {
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Requires json to be non-null, which parse or a successful Parcel read ensures.
        dest.writeString(json.toString());
        dest.writeString(imageUrl);
        dest.writeString(eventName);
        dest.writeString(detailUrl);
        dest.writeString(storeName);
        dest.writeString(startDate);
        dest.writeString(endDate);
    }
}
