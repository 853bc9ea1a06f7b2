package support.res.dimen.helper;

import androidx.fragment.app.Fragment;

/**
 * Adds up dimensions of a fragment's resources: the dimension's pixel offset plus the given value,
 * so nested calls sum several dimensions.
 */
public final class TextBuilder {

    private TextBuilder() {
    }

    public static int addDimension(Fragment fragment, int dimenRes, int value) {
        return fragment.getResources().getDimensionPixelOffset(dimenRes) + value;
    }
}
