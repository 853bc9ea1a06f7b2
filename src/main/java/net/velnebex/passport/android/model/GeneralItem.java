/*
 * Models a coded entry with a name and four option strings, parsed from a JSON object. toJson
 * returns the stored object, and the Parcelable pair writes the six strings and then the JSON
 * text. Identity rests on code alone, so lists and sets treat items with equal codes as the same.
 */
package net.velnebex.passport.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralItem extends JsonModel implements Parcelable {
    public JSONObject json;

    public String name;
    public String code;
    public String option1;
    public String option2;
    public String option3;
    public String option4;

    public GeneralItem() {

    }

    @Override
    public void parse(JSONObject json) {
        this.json = json;

        // The capitalised keys Name and Code differ from the lowercase option keys, and a source
        // object must spell them exactly this way.
        this.name = this.getString(json, "Name");
        this.code = this.getString(json, "Code");
        this.option1 = this.getString(json, "option1");
        this.option2 = this.getString(json, "option2");
        this.option3 = this.getString(json, "option3");
        this.option4 = this.getString(json, "option4");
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
        dest.writeString(this.name);
        dest.writeString(this.code);
        dest.writeString(this.option1);
        dest.writeString(this.option2);
        dest.writeString(this.option3);
        dest.writeString(this.option4);
        dest.writeString(this.json.toString());
    }

    public static final Creator<GeneralItem> CREATOR = new Creator<GeneralItem>() {
        @Override
        public GeneralItem createFromParcel(Parcel source) {
            return new GeneralItem(source);
        }

        @Override
        public GeneralItem[] newArray(int size) {
            return new GeneralItem[size];
        }
    };

    /**
     * Reads the six strings in the order writeToParcel wrote them, then the JSON text; GeneralList
     * reaches this constructor through CREATOR when it reads its items.
     */
    private GeneralItem(Parcel in) {
        this.name = in.readString();
        this.code = in.readString();
        this.option1 = in.readString();
        this.option2 = in.readString();
        this.option3 = in.readString();
        this.option4 = in.readString();

        try {
            this.json = new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int hashCode() {
        return this.code.hashCode();
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a GeneralItem;
     * past that only code is compared, matching hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GeneralItem other = (GeneralItem) obj;
        if (this.code.equals(other.code) == false)
            return false;

        return true;
    }
}
