package app.util;

import android.content.Context;

/**
 * String joins used to build URLs.
 */
public final class TextBuilder {

    private TextBuilder() {
    }

    /** Appends the string resource to the builder and returns the whole text. */
    public static String appendResource(Context context, int resId, StringBuilder sb) {
        sb.append(context.getString(resId));
        return sb.toString();
    }

    public static String appendAndBuild(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
