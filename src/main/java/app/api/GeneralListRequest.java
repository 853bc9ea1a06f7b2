/*
 * Loads the general list through PagedLoader, building GeneralList items from authenticated calls
 * to the general list URL. The constructor installs a listener around the optional callback. On
 * success, the listener records today's local midnight in default shared preferences before
 * forwarding the data. Errors and failures go straight through to the callback.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import app.image.RequestParams;
import app.model.JsonModel;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;
import net.velnebex.passport.android.model.GeneralList;

import org.json.JSONObject;

public class GeneralListRequest extends PagedLoader<GeneralList> {
    public GeneralListRequest(Context context, final GeneralListCallback callback){
        super(context);
        // Assigns the inherited listener field; the caller's callback is reached only through this
        // wrapper, and it may be null.
        listener = new PagedLoader.LoadListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // The stored value is midnight rather than the current time, so every success
                // during one local day writes the same string. commit writes it synchronously
                // before the callback runs.
                String startOfDay = String.valueOf(getStartOfDay().getTimeInMillis());
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GeneralListRequest.this.context).edit();
                editor.putString("last_date_get_general_list", startOfDay);
                editor.commit();
                // forward to the constructor's callback
                GeneralListCallback target = callback;
                if (target != null){
                    target.onSuccess(data);
                }
            }

            @Override
            public void onError(int status) {
                GeneralListCallback target = callback;
                if (target != null){
                    target.onError(status);
                }
            }

            @Override
            public void onFail(PagedLoader<?> request) {
                GeneralListCallback target = callback;
                if (target != null){
                    target.onFinished(request);
                }
            }
        };
    }

    @Override
    public RequestParams newParams() {
        return new AuthParams(context).buildSavedParams();
    }

    @Override
    public String apiPath() {
        return new ApiUrls(context).getGeneralListUrl();
    }

    @Override
    public JsonModel newItem() {
        return new GeneralList();
    }

    @Override
    public String listKey() {
        return "masterList";
    }

    /**
     * Takes the current time in the default time zone and zeroes hour, minute, second and
     * millisecond, so a call at 15:42:10.123 yields 00:00:00.000 of the same day.
     */
    public static Calendar getStartOfDay(){
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        return startOfDay;
    }

    public interface GeneralListCallback{
        public void onSuccess(JSONObject data);
        public void onError(int status);
        public void onFinished(PagedLoader<?> request);
    }
}
