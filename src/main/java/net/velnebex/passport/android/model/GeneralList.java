/*
 * Groups GeneralItem entries under a master category read from JSON. parse builds one GeneralItem
 * per element of the List array, and toJson returns the stored source object. The parcel holds the
 * category, the items as a typed list and the JSON text, which the private constructor reads back
 * in that order using GeneralItem.CREATOR.
 */
package net.velnebex.passport.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralList extends JsonModel implements Parcelable {
    public JSONObject json;

    public String masterCategory;
    public List<GeneralItem> items;

    public GeneralList() {
    }

    @Override
    public void parse(JSONObject json) {
        try {
            this.json = json;

            this.masterCategory = this.getString(json, "masterCategory");
            // A fresh list is made on each call, so calling parse twice replaces the items rather
            // than adding to them.
            this.items = new ArrayList<>();
            JSONArray list = this.getJsonArray(json, "List");
            for (int i = 0; i < list.length(); i++) {
                GeneralItem info = new GeneralItem();
                info.parse(list.getJSONObject(i));
                this.items.add(info);
            }
        } catch (JSONException e) {
            // the parse error reaches the caller unchecked
            throw sneakyThrow(e);
        }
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
        dest.writeString(this.masterCategory);
        dest.writeTypedList(items);
        dest.writeString(this.json.toString());
    }

    public static final Creator<GeneralList> CREATOR = new Creator<GeneralList>() {
        @Override
        public GeneralList createFromParcel(Parcel source) {
            return new GeneralList(source);
        }

        @Override
        public GeneralList[] newArray(int size) {
            return new GeneralList[size];
        }
    };

    private GeneralList(Parcel in) {
        this.masterCategory = in.readString();
        this.items = in.createTypedArrayList(GeneralItem.CREATOR);
        try {
            this.json = new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Java infers the generic throws type as unchecked at the call site, so the cast passes a
     * checked exception on without wrapping it; the RuntimeException return type only lets the
     * caller write throw sneakyThrow(e), as this method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
