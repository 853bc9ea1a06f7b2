/*
 * Describes a navigation action from the my-shop screen to the nearby-info list that carries one
 * required ShopNearbyInfo. The constructor stores it in a raw map under "shop_nearby_info".
 * getArguments delegates to toBundle, which copies that value into a Bundle as Parcelable or
 * Serializable according to its declared class. Equality compares key presence and the stored
 * value, while hashCode and toString also fold in the fixed action id.
 */
package myshop.nav;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavDirections;

import java.io.Serializable;
import java.util.HashMap;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.myshop.ShopNearbyInfo;

public class ActionMyShopFragmentToMyShopNearbyInfoListFragment implements NavDirections {

    public final HashMap params = new HashMap();

    /**
     * Null is refused up front, so a freshly built action always holds a non-null value under the
     * key.
     */
    @SuppressWarnings("unchecked")
    public ActionMyShopFragmentToMyShopNearbyInfoListFragment(ShopNearbyInfo shopNearbyInfo,
                                                              MyShopFragmentDirections directions) {
        if (shopNearbyInfo == null) {
            throw new IllegalArgumentException(
                    "Argument \"shop_nearby_info\" is marked as non-null but was passed a null value.");
        } else {
            this.params.put("shop_nearby_info", shopNearbyInfo);
        }
    }

    @Override
    public int getActionId() {
        return R.id.action_my_shop_fragment_to_my_shop_nearby_info_list_fragment;
    }

    @Override
    public Bundle getArguments() {
        return toBundle();
    }

    public Bundle toBundle() {
        Bundle __outBundle = new Bundle();
        if (this.params.containsKey("shop_nearby_info")) {
            ShopNearbyInfo shopNearbyInfo = (ShopNearbyInfo) this.params.get("shop_nearby_info");
            // The branch is chosen from the declared class, not the runtime object, and a null
            // value also takes the Parcelable path, storing a null entry under the key instead of
            // failing.
            if (Parcelable.class.isAssignableFrom(ShopNearbyInfo.class) || shopNearbyInfo == null) {
                __outBundle.putParcelable("shop_nearby_info",
                        Parcelable.class.cast(shopNearbyInfo));
            } else if (Serializable.class.isAssignableFrom(ShopNearbyInfo.class)) {
                __outBundle.putSerializable("shop_nearby_info",
                        Serializable.class.cast(shopNearbyInfo));
            } else {
                // Reached only when ShopNearbyInfo is neither Parcelable nor Serializable, in
                // which case every call with the key present fails at runtime.
                throw new UnsupportedOperationException(
                        ShopNearbyInfo.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return __outBundle;
    }

    public ShopNearbyInfo getShopNearbyInfo() {
        return (ShopNearbyInfo) this.params.get("shop_nearby_info");
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        ActionMyShopFragmentToMyShopNearbyInfoListFragment that = (ActionMyShopFragmentToMyShopNearbyInfoListFragment) object;
        // Key presence is checked separately because an absent key and a key mapped to null both
        // read as null through getShopNearbyInfo.
        if (this.params.containsKey("shop_nearby_info") != that.params
                .containsKey("shop_nearby_info")) {
            return false;
        }
        if (getShopNearbyInfo() != null
                ? !getShopNearbyInfo().equals(that.getShopNearbyInfo())
                : that.getShopNearbyInfo() != null) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = 1;
        // Example: with a null value this gives 31*1+0 = 31, and the next step yields 31*31 = 961
        // plus the action id.
        result = 31 * result + (getShopNearbyInfo() != null ? getShopNearbyInfo().hashCode() : 0);
        result = 31 * result + R.id.action_my_shop_fragment_to_my_shop_nearby_info_list_fragment;
        return result;
    }

    public String toString() {
        return "ActionMyShopFragmentToMyShopNearbyInfoListFragment(actionId="
                + R.id.action_my_shop_fragment_to_my_shop_nearby_info_list_fragment + "){"
                + "shopNearbyInfo=" + getShopNearbyInfo()
                + "}";
    }
}
