/*
 * Holds one special article entry: its image URL, its detail URL and the whole JSON object it came
 * from. The entry is filled either by parse from JSON or by the Parcel constructor, and
 * writeToParcel writes the fields in the same order the constructor reads them back. toJson hands
 * back the stored object itself, so the JSON leaves the way it arrived.
 */
package net.velnebex.passport.android.model.shopping;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialArticle extends JsonModel implements Parcelable {

    public String imageUrl;

    public String detailUrl;

    public JSONObject detailJson;

    /**
     * Reads in the exact order writeToParcel writes: JSON text first, then image URL, then detail
     * URL. If the JSON text does not parse, detailJson stays null, but both URLs are still read,
     * so the parcel position stays aligned.
     */
    public SpecialArticle(Parcel in) {
        try {
            detailJson = new JSONObject(in.readString());
        } catch (JSONException e) {
        }
        imageUrl = in.readString();
        detailUrl = in.readString();
    }

    public SpecialArticle() {
    }

    public static final Creator<SpecialArticle> CREATOR = new Creator<SpecialArticle>() {
        @Override
        public SpecialArticle createFromParcel(Parcel in) {
            return new SpecialArticle(in);
        }

        @Override
        public SpecialArticle[] newArray(int size) {
            return new SpecialArticle[size];
        }
    };

    @Override
    public void parse(JSONObject json) {
        // Keeps the whole source object, so toJson and parceling reproduce it, including keys that
        // are not copied into fields.
        detailJson = json;
        imageUrl = getString(json, "image_url");
        detailUrl = getString(json, "detail_url");
    }

    @Override
    public void parseArray(JSONArray json) {

    }

    @Override
    public JSONObject toJson() {
        return detailJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(detailJson.toString());
        dest.writeString(imageUrl);
        dest.writeString(detailUrl);
    }
}
