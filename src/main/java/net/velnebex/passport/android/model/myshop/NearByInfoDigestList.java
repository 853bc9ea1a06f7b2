/*
 * Models one nearby site in digest form (name, category, thumbnail URL and detail URL) and
 * converts it between JSON and Parcels. parse reads the four strings by key and caches the source
 * object; toJson writes them back under the same keys. The Parcel layout is the cached JSON text
 * followed by the four strings, and the constructor and writeToParcel must agree on it.
 */
package net.velnebex.passport.android.model.myshop;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByInfoDigestList extends JsonModel implements Parcelable {
    public String siteName;
    public String siteCategory;
    public String thumbnailUrl;
    public String detailUrl;
    public JSONObject json;

    /** {@inheritDoc} */
    @Override
    public void parse(final JSONObject json) {
         // The cached object goes into the Parcel whole, so it must be set before writeToParcel is
         // called.
         this.json = json;
         this.siteName = getString(json, "site_name");
         this.siteCategory = getString(json, "site_category");
         this.thumbnailUrl = getString(json, "thumbnail_img_url");
         this.detailUrl = getString(json, "site_detail_url");
    }

    /** {@inheritDoc} */
    @Override
    public void parseArray(final JSONArray array) {
    }
    /**
     * Uses the keys parse reads, so a round trip through toJson and parse restores all four
     * fields.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject json =  new JSONObject();
            json.put("site_name", siteName);
            json.put("site_category", siteCategory);
            json.put("thumbnail_img_url", thumbnailUrl);
            json.put("site_detail_url", detailUrl);
            return json;
        } catch (JSONException e) {
        }

        // Only reached after a failed put; it returns the json field, which can be null for an
        // instance that was never parsed.
        return json;
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<NearByInfoDigestList> CREATOR = new Creator<NearByInfoDigestList>() {
        public NearByInfoDigestList createFromParcel(Parcel source) {
            return new NearByInfoDigestList(source);
        }
        public NearByInfoDigestList[] newArray(int size) {
            return new NearByInfoDigestList[size];
        }
    };

    /**
     * A JSON text that does not parse is skipped silently and leaves json null; the four strings
     * after it are still read in write order.
     */
    public NearByInfoDigestList(final Parcel source) {
        try {
            json = new JSONObject(source.readString());
        } catch (JSONException e) {
        }
        siteName = source.readString();
        siteCategory = source.readString();
        thumbnailUrl = source.readString();
        detailUrl = source.readString();
    }

    public NearByInfoDigestList() {
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Throws if json is null, so default-built instances need parse first.
        dest.writeString(json.toString());
        dest.writeString(siteName);
        dest.writeString(siteCategory);
        dest.writeString(thumbnailUrl);
        dest.writeString(detailUrl);
    }
}
