package app.api;

import android.content.Context;

/**
 * Holds name and type for an item request. context5 keeps the construction context.
 */
public class ItemRequest extends ApiClient {

    public String name;
    public int type;
    public Context context5;

    public ItemRequest(Context context, String name, int type) {
        super(context);
        context5 = context;
        this.name = name;
        this.type = type;
    }

    /**
     * Empty marker. RegisterCallback casts it to a RegisterResultListener.
     */
    public interface ItemListener {
    }
}
