/*
 * Models one nearby site with its name, category, an int distance, a thumbnail and a detail URL,
 * and converts it between JSON and Parcels. NearByInfoAllList builds a list of these by calling
 * parse on each info_list element, and parcels them through writeToParcel and CREATOR. The Parcel
 * layout is the cached JSON text, two strings, the distance as an int, then two more strings.
 */
package net.velnebex.passport.android.model.myshop;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyInfoAll extends JsonModel  implements Parcelable {
    public String siteName;
    public String siteCategory;
    public int siteDistance;
    public String thumbnailUrl;
    public String detailUrl;
    public JSONObject json;

    /** {@inheritDoc} */
    @Override
    public void parse(final JSONObject json) {
         // Caching the object lets writeToParcel send the complete source, including keys not
         // mapped to fields.
         this.json = json;
         this.siteName = getString(json, "site_name");
         this.siteCategory = getString(json, "site_category");
         // site_dist is read as an int and written back by toJson as a number, so it is 0 rather
         // than null when never set.
         this.siteDistance = getInt(json, "site_dist");
         this.thumbnailUrl = getString(json, "thumbnail_img_url");
         this.detailUrl = getString(json, "site_detail_url");
    }

    /** {@inheritDoc} */
    @Override
    public void parseArray(final JSONArray array) {
    }

    /**
     * Uses the same keys as parse, e.g. siteDistance goes out under site_dist, so the list's
     * toJson output can be parsed back.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject json =  new JSONObject();
            json.put("site_name", siteName);
            json.put("site_category", siteCategory);
            json.put("site_dist", siteDistance);
            json.put("thumbnail_img_url", thumbnailUrl);
            json.put("site_detail_url", detailUrl);
            return json;
        } catch (JSONException e) {
        }

        // Returned only when a put fails; it is the cached field, not the partly filled local
        // object.
        return json;
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<NearbyInfoAll> CREATOR = new Creator<NearbyInfoAll>() {
        public NearbyInfoAll createFromParcel(Parcel source) {
            return new NearbyInfoAll(source);
        }
        public NearbyInfoAll[] newArray(int size) {
            return new NearbyInfoAll[size];
        }
    };

    /**
     * Must mirror writeToParcel: JSON text, two strings, the int distance, then two strings.
     */
    public NearbyInfoAll(final Parcel source) {
        try {
            json = new JSONObject(source.readString());
        } catch (JSONException e) {
        }

        siteName = source.readString();
        siteCategory = source.readString();
        // The distance sits between the strings and needs readInt; reading a string here would
        // misalign the thumbnail and detail URL.
        siteDistance = source.readInt();
        thumbnailUrl = source.readString();
        detailUrl = source.readString();
    }

    public NearbyInfoAll() {
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // json must be non-null, and the parent list's writeToParcel reaches this for every entry.
        dest.writeString(json.toString());
        dest.writeString(siteName);
        dest.writeString(siteCategory);
        dest.writeInt(siteDistance);
        dest.writeString(thumbnailUrl);
        dest.writeString(detailUrl);
    }
}
