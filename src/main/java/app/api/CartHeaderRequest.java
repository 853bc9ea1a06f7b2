/*
 * ApiClient that carries the headers map, created empty and filled by CartHeaderCallback from a
 * cart-header response; HeaderListener is a method-less marker type.
 */
package app.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * カート・ヘッダ情報を保持します。
 * 
 */
public class CartHeaderRequest extends ApiClient {

    public Map<String, String> headers;
    public Context ownContext;

    public CartHeaderRequest(Context context) {
        super(context);
        ownContext = context;
        headers = new HashMap<String, String>();
    }

    public interface HeaderListener {
    }
}
