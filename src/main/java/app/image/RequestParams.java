package app.image;

import java.util.LinkedHashMap;

/**
 * The parameters of one API request, sent in insertion order.
 */
public class RequestParams {

    public final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    @Override
    public String toString() {
        return params.toString();
    }
}
