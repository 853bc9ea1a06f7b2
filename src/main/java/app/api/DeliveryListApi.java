/*
 * Loads the delivery list as a paged list of Delivery items under the "items" key and also
 * registers new deliveries. Both endpoints use the Mpl v4 path with the common auth parameters.
 * Because isAuthRequired is TRUE, a server errorMessage reaches callbacks as onFailure text
 * instead of a bare error code.
 */
package app.api;

import android.content.Context;

import java.util.List;

import app.image.RequestParams;
import app.model.JsonModel;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import app.util.TextBuilder;
import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.model.Delivery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryListApi extends PagedLoader<Delivery> {
    public DeliveryListApi(Context context) {
        super(context);
    }

    @Override
    public Boolean isAuthRequired() {
        return Boolean.TRUE;
    }

    @Override
    public String apiPath() {
        Context context = this.ownContext;
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        return TextBuilder.appendResource(ApiUrls.context, R.string.api_get_delivery_list, builder);
    }

    /**
     * Serialises the list to a JSON array string in the "items" parameter, one object per delivery
     * with jan, qty, sequence_no and add_date, and posts it without caching. Results arrive only
     * through responseCallback.
     */
    public void registerDeliveries(List<Delivery> list, ResponseCallback responseCallback) {
        RequestParams params = AuthParams.buildCommonParams(this.ownContext);
        try {
            JSONArray items = new JSONArray();
            // sequence_no counts from 1 in list order; for three deliveries the items get 1, 2 and
            // 3. An empty list sends "[]".
            int i = 1;
            for (Delivery delivery : list) {
                JSONObject item = new JSONObject();
                item.put("jan", delivery.jan);
                item.put("qty", delivery.quantity);
                item.put("sequence_no", i);
                item.put("add_date", delivery.addDate);
                items.put(item);
                i++;
            }
            params.params.put("items", items.toString());
        } catch (JSONException e) {
            // On a JSON error the callback gets onFailure(null), yet the request below is still
            // sent, without the "items" parameter.
            responseCallback.onFailure((String) null);
        }
        Context context = this.ownContext;
        ApiUrls apiUrls = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(apiUrls.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        // saveCache is false, so nothing is written and the cache lookup is skipped.
        sendRequest(TextBuilder.appendResource(ApiUrls.context, R.string.api_regist_delivery_list, builder), responseCallback, params, false);
    }

    @Override
    public JsonModel newItem() {
        return new Delivery();
    }

    @Override
    public String listKey() {
        return "items";
    }

    @Override
    public RequestParams newParams() {
        return AuthParams.buildCommonParams(this.ownContext);
    }
}
