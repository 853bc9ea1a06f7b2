/*
 * Sends recognised voice text to the voice UI endpoint and helps interpret the replies. Each
 * instance creates one random session ID when it is constructed, so every sendVoiceText call made
 * through the same instance carries the same sessionID. Helpers map an action name to
 * VoiceUiAction, join a JSON array into one string and test a reply's resultCode.
 */
package app.api.voice;

import android.content.Context;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.image.RequestParams;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;

import app.util.TextBuilder;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.fi.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

//VoiceUI要求API
public class VoiceUiApi extends ApiClient {
    public Context context;
    /**
     * Fixed for the life of the instance; creating a new VoiceUiApi starts a new session ID.
     */
    public final String sessionId;

    public VoiceUiApi(Context context) {
        super(context);
        this.context = context;
        sessionId =  UUID.randomUUID().toString();
    }

    public JSONObject sendVoiceText(String text, final ResponseCallback callback){

        final RequestParams params = AuthParams.buildCommonParams(context);
        params.params.put("sessionID",sessionId);
        params.params.put("text",text);
        // The language code is always "ja", whatever the device locale.
        params.params.put("languageCode","ja");

        ApiUrls urlBuilder = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(urlBuilder.buildApiPath(ApiUrls.ServerName.Apl, ApiUrls.ApiVersion.v1));
        String url = TextBuilder.appendResource(ApiUrls.context, R.string.url_voice_ui_api, builder);

        // Unlike the other API classes here, this method returns the parsed reply to the caller
        // instead of passing it to onSuccess.
        JSONObject result = sendRequest(url,callback,params,true);
        return result;
    }

    public final String getStringResource(int resourceId) {
        return MujiApplication.appContext.getString(resourceId);
    }



    public enum VoiceUiState
    {
        WebView,
        Reset,
        Error
    };


    public enum VoiceUiAction
    {
        search_item_keyword,
        search_item_keyword_add,
        search_item_keyword_return,
        search_item_recommend,
        search_item_new,
        search_item_bargain,
        search_item_sale,
        search_item_limited_price,
        search_item_outlet,
        search_event_follow_store,
        user_item_arrival,
        user_item_store_reserve,
        user_event_reserve,
        user_hotel_reserve,
        exit,
        error;
        /**
         * Unknown or null names fall back to error. Four known actions (search_item_recommend,
         * user_item_store_reserve, user_event_reserve, user_hotel_reserve) are also turned into
         * error. For example, "exit" returns exit, while "user_hotel_reserve" returns error.
         */
        public static VoiceUiAction getVoiceUIAction(String voiceAction){

            VoiceUiAction action = error;

            for (VoiceUiAction filter : VoiceUiAction.values()) {
                if (filter.toString().equals(voiceAction)) {
                    action = filter;
                    break;
                }
            }

            switch (action)
            {
                case search_item_recommend:
                case user_item_store_reserve:
                case user_event_reserve:
                case user_hotel_reserve:
                    action = error;
                    break;
            }

            return action;
        }
    }

    /**
     * Joins the elements as strings, so ["a","b"] with ", " gives "a, b". A null or empty array
     * returns the initial value. If an element read fails partway, the text joined so far is
     * returned.
     */
    public String joinJsonArray(JSONArray array,String delimiter){

        String ret = "";

        try {
            if (null == array ||
                array.length() == 0)
                return ret;

            int acceptCnt = 0;

            ret = array.getString(acceptCnt);
            acceptCnt++;

            for (int i = acceptCnt; i < array.length(); i++) {
                ret +=  delimiter +  array.getString(i);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
        }
        return ret;
    }

    /**
     * True only when resultCode is 0. A non-zero code, a missing or non-integer resultCode, or a
     * null json all end in the catch and return false.
     */
    public final boolean isResultOk(JSONObject json){
        try {

            Integer rc = json.getInt("resultCode");

            if(rc != 0) { //0:正常・それ以外:異常
                String errMsg = json.getString("errorMessage");
                throw new Exception("resultCode error ResultCode:"+Integer.toString(rc) + ", ErrorMsg: "+errMsg);
            }
            return true;

        }catch(Throwable e){
            return false;
        }
    }
}
