/*
 * Models a shop with its name, a link and a list of nearby entries, and converts the whole tree
 * between JSON and Parcels. parse reads the two strings, then turns each element of info_list into
 * a NearbyInfoAll through that class's own parse; toJson reverses this through each entry's
 * toJson. The Parcel layout is the cached JSON text, the two strings, then the list, whose entries
 * are written and read through NearbyInfoAll's own Parcel methods.
 */
package net.velnebex.passport.android.model.myshop;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearByInfoAllList extends JsonModel implements Serializable, Parcelable {
    public String shopName;
    public String linkUrl;
    public JSONObject json;
    public List<NearbyInfoAll> infos;

    /** {@inheritDoc} */
    @Override
    public void parse(final JSONObject json) {
        // The try covers only getJSONObject, which can throw when an info_list element is not an
        // object.
        try {
         this.json = json;
         this.shopName = getString(json, "shop_name");
         this.linkUrl = getString(json, "link_url");
         JSONArray array = getJsonArray(json, "info_list");
         infos = new ArrayList<NearbyInfoAll>();
         // A missing or empty info_list leaves infos as an empty list, not null; three objects
         // produce three entries in array order.
         if(array != null && array.length() > 0) {
             NearbyInfoAll info;
             for(int i = 0; i < array.length(); i++) {
                 info = new NearbyInfoAll();
                 info.parse(array.getJSONObject(i));
                 infos.add(info);
             }
         }
        } catch (JSONException e) {
            // rethrow passes the JSONException on unchanged, so it leaves parse as is even though
            // parse declares no checked exception.
            throw rethrow(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void parseArray(final JSONArray array) {
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json =  new JSONObject();
            json.put("shop_name", shopName);
            json.put("link_url", linkUrl);
            JSONArray array = new JSONArray();
            // A null infos still writes info_list as an empty array, so parse of the result gives
            // an empty list.
            if (infos != null) {
                for (NearbyInfoAll info : infos) {
                    array.put(info.toJson());
                }
            }
            json.put("info_list", array);
            return json;
        } catch (JSONException e) {
        }

        // Only reached if a put fails; it returns the cached json field from parse or the Parcel
        // constructor.
        return json;
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<NearByInfoAllList> CREATOR = new Creator<NearByInfoAllList>() {
        public NearByInfoAllList createFromParcel(Parcel source) {
            return new NearByInfoAllList(source);
        }
        public NearByInfoAllList[] newArray(int size) {
            return new NearByInfoAllList[size];
        }
    };

    /**
     * Reads in writeToParcel's order: JSON text, shop name, link, then the list.
     */
    public NearByInfoAllList(final Parcel source) {
        try {
            json = new JSONObject(source.readString());
        } catch (JSONException e) {
        }
        shopName = source.readString();
        linkUrl = source.readString();
        infos = new ArrayList<NearbyInfoAll>();
        // readList appends into the fresh list, building each element with the given class loader,
        // which must be able to load NearbyInfoAll.
        source.readList(infos, NearbyInfoAll.class.getClassLoader());
    }

    public NearByInfoAllList() {
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // json must be non-null; each list entry's own writeToParcel has the same need for its
        // json.
        dest.writeString(json.toString());
        dest.writeString(shopName);
        dest.writeString(linkUrl);
        dest.writeList(infos);
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown
        // unchanged, and callers need no throws clause for it.
        throw (T) thrown;
    }
}
