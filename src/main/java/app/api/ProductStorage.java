/*
 * Holds a list of JAN code strings, keeps the last passed Context in a static field, and declares
 * the callback shape for a load that yields a code list or an error message.
 */
package app.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps the multiple-choice products' JAN codes that MultipleChoiceCallback collects.
 */
public class ProductStorage {

    public static Context context;

    public final List<String> janCodes = new ArrayList<>();

    public ProductStorage(Context context) {
        // Each new instance overwrites the one static context that all instances share.
        ProductStorage.context = context;
    }

    /** The fetch time. */
    public static Calendar getCalendar() {
        // A new Calendar set to the current time in the default zone on every call, not a stored
        // value.
        return Calendar.getInstance();
    }

    public interface ProductListener {
        void onLoaded(List<String> janCodes);

        void onError(String message);
    }
}
