/*
 * Holds the my-shop screen's arguments in a raw map with a single "target" string, and compares,
 * hashes and prints instances by that string alone. A missing key counts as different from a key
 * mapped to null.
 */
package myshop.nav;

import java.util.HashMap;

public class MyShopFragmentArgs {

    public final HashMap values = new HashMap();

    public String getTarget() {
        return (String) values.get("target");
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        MyShopFragmentArgs other = (MyShopFragmentArgs) object;
        if (values.containsKey("target") != other.values
                .containsKey("target")) {
            return false;
        }
        if (getTarget() != null ? !getTarget().equals(other.getTarget())
                : other.getTarget() != null) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result = 1;
        // A null target gives 31*1+0 = 31; otherwise the result is 31 plus the string's hash.
        result = 31 * result + (getTarget() != null ? getTarget().hashCode() : 0);
        return result;
    }

    public String toString() {
        return "MyShopFragmentArgs{"
                + "target=" + getTarget()
                + "}";
    }
}
