/*
 * Holds the arguments for a membership card screen in a raw map whose only read key is "target",
 * and gives them value semantics. Equality, hash and text form all go through that one string, and
 * a missing key is told apart from a key mapped to null.
 */
package membership.args;

import java.util.HashMap;

public class MembershipCardFragmentArgs {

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
        MembershipCardFragmentArgs other = (MembershipCardFragmentArgs) object;
        // Presence is compared first because an absent key and a key mapped to null both come back
        // as null from getTarget.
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
        result = 31 * result + (getTarget() != null ? getTarget().hashCode() : 0);
        return result;
    }

    public String toString() {
        return "MembershipCardFragmentArgs{"
                + "target=" + getTarget()
                + "}";
    }
}
