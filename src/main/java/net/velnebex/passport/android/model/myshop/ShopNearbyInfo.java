/*
 * Wraps a list of strings so it can be passed between Android components as a Parcelable;
 * writeToParcel writes the list and the Parcel constructor reads it back into a new ArrayList.
 */
package net.velnebex.passport.android.model.myshop;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ShopNearbyInfo implements Parcelable {
    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    public List<String> items;

    public static final Parcelable.Creator<ShopNearbyInfo> CREATOR = new Creator<ShopNearbyInfo>() {

        public ShopNearbyInfo createFromParcel(Parcel source) {
            return new ShopNearbyInfo(source);
        }

        public ShopNearbyInfo[] newArray(int size) {
            return new ShopNearbyInfo[size];
        }
    };

    public ShopNearbyInfo() {
        items = new ArrayList<String>();
    }

    public ShopNearbyInfo(final Parcel source) {
        // The field is set to a fresh ArrayList first because readStringList fills an existing
        // list instead of returning one.
        source.readStringList(items = new ArrayList<String>());
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes items as a string list, which the Parcel constructor reads back with
        // readStringList.
        dest.writeStringList(items);
    }

    public ShopNearbyInfo(List<String> items){
        // Stores the caller's list itself rather than a copy, so later changes through either
        // reference are seen by both.
        this.items = items;
    }
}
