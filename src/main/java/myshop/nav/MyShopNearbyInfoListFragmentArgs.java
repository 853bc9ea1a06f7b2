package myshop.nav;

import java.util.HashMap;

import net.velnebex.passport.android.model.myshop.ShopNearbyInfo;

/**
 * Receiving side of "shop_nearby_info". Unlike the action class, nothing here forces the value to
 * be non-null.
 */
public class MyShopNearbyInfoListFragmentArgs {

    public final HashMap values = new HashMap();

    public ShopNearbyInfo getShopNearbyInfo() {
        return (ShopNearbyInfo) values.get("shop_nearby_info");
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        MyShopNearbyInfoListFragmentArgs other = (MyShopNearbyInfoListFragmentArgs) object;
        // Key presence is compared first, so an absent argument differs from one mapped to null.
        if (values.containsKey("shop_nearby_info") != other.values
                .containsKey("shop_nearby_info")) {
            return false;
        }
        if (getShopNearbyInfo() != null ? !getShopNearbyInfo()
                .equals(other.getShopNearbyInfo()) : other.getShopNearbyInfo() != null) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = 1;
        // A null or missing argument contributes 0, giving 31.
        result = 31 * result + (getShopNearbyInfo() != null ? getShopNearbyInfo().hashCode() : 0);
        return result;
    }

    public String toString() {
        return "MyShopNearbyInfoListFragmentArgs{"
                + "shopNearbyInfo=" + getShopNearbyInfo()
                + "}";
    }
}
