package app.api;

import android.content.Context;

/**
 * Holds name and type for an item request. ownContext keeps the construction context.
 */
public class ItemRequest extends ApiClient {

    public String name;
    public int type;
    public Context ownContext;

    public ItemRequest(Context context, String name, int type) {
        super(context);
        ownContext = context;
        this.name = name;
        this.type = type;
    }

    /**
     * Empty marker. RegisterCallback casts it to a RegisterResultListener.
     */
    public interface ItemListener {
    }
}
