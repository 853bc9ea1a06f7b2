/*
 * Handles a voice-recognition reply for a VoiceUIView. onSuccess puts the view back to idle and
 * Ready, reads the detected intent from the JSON and maps it to a VoiceUiState. A web result
 * builds a search URL from the reply and loads it into the hosting GeneralWebFragment's WebView or
 * a new WebViewActivity; a reset result shows a toast. The intent name and the current time are
 * then saved in the default SharedPreferences, and the saved intent is read on the next success to
 * decide whether a repeated keyword search reuses the current web fragment. onFailure and onError
 * report the error through onResetResult and then call handleError.
 */
package app.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentActivity;

import com.facebook.internal.Utility;

import app.api.ResponseCallback;
import app.api.voice.VoiceUiApi;

import java.util.Date;

import net.velnebex.passport.android.fi.R;
import net.velnebex.passport.android.fragment.web.GeneralWebFragment;
import net.velnebex.passport.android.view.activity.WebViewActivity;
import net.velnebex.passport.android.view.viewutil.VoiceUIView;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceUIResponseListener implements ResponseCallback {
    public final VoiceUIView voiceUIView;

    @Override
    public void onSuccess(JSONObject jSONObject) {
        String str;
        ArrayMap<View, Fragment> arrayMap;
        FragmentActivity supportActivity;
        Fragment fragment = null;
        Boolean bool;
        Date date;
        // The result is reported as "onSuccess" before the reply is parsed, so it is reported even
        // when the intent turns out to be an error.
        VoiceUIView.onResetResult(this.voiceUIView, "onSuccess");
        final VoiceUIView voiceUIView = this.voiceUIView;
        if (voiceUIView == null) {
            throw null;
        }
        // Idle and Ready are set before parsing, so the view leaves its listening state whatever
        // the reply holds.
        voiceUIView.resetToIdle();
        voiceUIView.state = VoiceUIView.VoiceState.Ready;
        VoiceUiApi voiceUiApi = voiceUIView.voiceHelper;
        if (voiceUiApi == null) {
            throw null;
        }
        try {
            // A bad result flag, a missing intent key or a null action all land in the inner catch
            // and become the error action's name. Only a Throwable that is not an Exception leaves
            // str null, and then nothing below runs: no page, no toast, no saved preferences and
            // no final reset.
            try {
                if (!voiceUiApi.isResultOk(jSONObject)) {
                    throw new Exception("Response Error");
                }
                str = VoiceUiApi.VoiceUiAction.getVoiceUIAction(jSONObject.getString(voiceUiApi.getStringResource(R.string.voice_ui_json_detectedintent_key))).toString();
            } catch (Exception e) {
                e.printStackTrace();
                str = VoiceUiApi.VoiceUiAction.error.toString();
            }
        } catch (Throwable th) {
            str = null;
        }

        if (str != null) {
            // This is the intent saved by the previous successful reply, with "" when none has
            // been stored.
            String string = PreferenceManager.getDefaultSharedPreferences(voiceUIView.getContext()).getString("voiceUiLastIntent", "");
            if (string == null || string.equals(""))
                string = "";
            // The host fragment is looked up only when the same keyword action repeats. For
            // example, a previous search_item_keyword followed by search_item_keyword looks it up,
            // while search_item_keyword followed by search_item_keyword_add sets bool false and
            // later opens a new activity.
            if ((VoiceUiApi.VoiceUiAction.search_item_keyword.name().equals(string) || VoiceUiApi.VoiceUiAction.search_item_keyword_add.name().equals(string)) && string.equals(str)) {
                arrayMap = new ArrayMap<>();
                // The view's context is cast to FragmentActivity; any other context throws ClassCastException.
                supportActivity = (FragmentActivity) voiceUIView.getContext();
                // This fills arrayMap with fragment root views mapped to their fragments, which
                // the walk below matches against this view and its ancestors.
                VoiceUIView.collectFragmentViews(supportActivity.getSupportFragmentManager().getFragments(), arrayMap);
                View findViewById = supportActivity.findViewById(android.R.id.content);
                fragment = null;
                // walk up from this view to the fragment that hosts it
                for (View view = voiceUIView; !view.equals(findViewById); view = (View) view.getParent()) {
                    fragment = arrayMap.get(view);
                    // The walk stops at the first ancestor that is a fragment's root, at a parent
                    // that is not a View, or at the content view, where fragment stays null.
                    if (fragment != null || !(view.getParent() instanceof View)) {
                        break;
                    }
                }
                if (fragment instanceof GeneralWebFragment) {
                    bool = true;
                } else {
                    bool = false;
                }
            } else {
                bool = false;
            }
            // This is true only for a repeated keyword search inside a GeneralWebFragment, and in
            // that case fragment still holds that fragment for the cast further down.
            final Boolean inWebFragment = bool;

            VoiceUiApi resultApi = voiceUIView.voiceHelper;
            if (resultApi == null) {
                throw null;
            }
            // intents 0, 1 and 4-8 open a web page, 2 and 14 reset the words, all others are errors
            VoiceUiApi.VoiceUiState resultType = VoiceUiApi.VoiceUiState.Error;
            VoiceUiApi.VoiceUiAction detectedAction = null;
            boolean detected = false;
            try {
                // The intent is read again here; a missing key keeps resultType at Error, so
                // nothing is shown, but the preferences are still written.
                detectedAction = VoiceUiApi.VoiceUiAction.getVoiceUIAction(jSONObject.getString(resultApi.getStringResource(R.string.voice_ui_json_detectedintent_key)));
                detected = true;
            } catch (Exception e) {
                // an unreadable intent is treated as an error
            }
            if (detected) {
                int ordinal = detectedAction.ordinal();
                if (ordinal == 0 || ordinal == 1 || (ordinal >= 4 && ordinal <= 8)) {
                    resultType = VoiceUiApi.VoiceUiState.WebView;
                } else if (ordinal == 2 || ordinal == 14) {
                    resultType = VoiceUiApi.VoiceUiState.Reset;
                }
            }

            // These branches depend on the declaration order of VoiceUiState. Ordinal 0 builds a
            // URL, 1 shows the reset toast, and anything else shows nothing.
            int resultOrdinal = resultType.ordinal();
            if (resultOrdinal == 0) {
                VoiceUiApi urlApi = voiceUIView.voiceHelper;
                // The domain is the host for every built URL; the action chooses only the path and
                // the query values.
                String domain = urlApi.getStringResource(R.string.url_voice_ui_ec_site_domain);
                Bundle bundle = new Bundle();
                String showWebView;
                try {
                    // Any exception from here on, such as a null action, a missing JSON key or an
                    // unlisted action, sets showWebView to null, so no page opens.
                    VoiceUiApi.VoiceUiAction action = VoiceUiApi.VoiceUiAction.getVoiceUIAction(jSONObject.getString(urlApi.getStringResource(R.string.voice_ui_json_detectedintent_key)));
                    if (action == null) {
                        throw new Exception("Intent is null");
                    }
                    int actionOrdinal = action.ordinal();
                    String path;
                    // Ordinals 4, 5 and 7 use fixed paths, and only 5 adds a query value, its own
                    // itemTypeList.
                    if (actionOrdinal == 4) {
                        path = urlApi.getStringResource(R.string.url_voice_ui_search_item_new);
                    } else if (actionOrdinal == 5) {
                        path = urlApi.getStringResource(R.string.url_voice_ui_search_item_bargain);
                        bundle.putString("itemTypeList", urlApi.getStringResource(R.string.url_voice_ui_search_item_bargain_params));
                    } else if (actionOrdinal == 7) {
                        path = urlApi.getStringResource(R.string.url_voice_ui_search_item_limited_price);
                    } else if (actionOrdinal == 0 || actionOrdinal == 1 || actionOrdinal == 6 || actionOrdinal == 8) {
                        // keyword search built from the recognized parameters
                        JSONObject parameters = jSONObject.getJSONObject("parameters");
                        JSONArray keywords = parameters.getJSONArray("keyword");
                        String colorList = parameters.getString("colorList");
                        String priceLower;
                        try {
                            JSONObject lower = parameters.getJSONObject("priceLower");
                            if (!lower.isNull("price")) {
                                priceLower = lower.getString("price");
                            } else {
                                priceLower = "";
                            }
                        } catch (Exception e) {
                            priceLower = "";
                        }
                        String priceUpper;
                        try {
                            JSONObject upper = parameters.getJSONObject("priceUpper");
                            if (!upper.isNull("price")) {
                                priceUpper = upper.getString("price");
                            } else {
                                priceUpper = "";
                            }
                        } catch (Exception e) {
                            priceUpper = "";
                        }
                        JSONArray itemTypes = parameters.getJSONArray("itemTypeList");
                        String netstoreStock = parameters.getString("netstoreStock");
                        // An empty stock flag is sent as "false" rather than as an empty value.
                        if (netstoreStock.length() == 0) {
                            netstoreStock = "false";
                        }
                        JSONArray sizes = parameters.getJSONArray("sizeList");
                        path = urlApi.getStringResource(R.string.url_voice_ui_search_item_keyword);
                        // The same keyword array feeds three parameters: the two list ones joined
                        // with "+" and keyword joined with a space.
                        bundle.putString("selectedAllList", urlApi.joinJsonArray(keywords, "+"));
                        bundle.putString("selectedFreeWordList", urlApi.joinJsonArray(keywords, "+"));
                        bundle.putString("keyword", urlApi.joinJsonArray(keywords, " "));
                        bundle.putString("colorList", colorList);
                        bundle.putString("sizeList", urlApi.joinJsonArray(sizes, "+"));
                        bundle.putString("itemTypeList", urlApi.joinJsonArray(itemTypes, "+"));
                        bundle.putString("priceLower", priceLower);
                        bundle.putString("priceUpper", priceUpper);
                        bundle.putString("netstoreStock", netstoreStock);
                        bundle.putString("useSynonymFlg", "true");
                        bundle.putString("sort", "NON_SELECTED");
                    } else {
                        throw new Exception(action.toString() + ": Not Show WebView");
                    }
                    // The Facebook SDK helper combines the domain, the path and each bundle entry
                    // as a query parameter into a single URI.
                    showWebView = Utility.buildUri(domain, path, bundle).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    showWebView = null;
                } catch (Throwable th) {
                    showWebView = null;
                }
                // A null URL opens nothing, but the intent and the time are still saved below.
                if (showWebView == null) {
                } else {
                    // Inside a GeneralWebFragment the URL is loaded into that fragment's
                    // WebView; otherwise a new WebViewActivity is started.
                    if (inWebFragment) {
                        // The loaded page replaces the one in the current fragment; if its WebView
                        // field is null, the search is dropped without falling back to an
                        // activity.
                        WebView myWebView = ((GeneralWebFragment) fragment).webView;
                        if (myWebView != null)
                            myWebView.loadUrl(showWebView);
                    } else {
                        // A new WebViewActivity is started from the view's activity with the
                        // application context, so each non-repeated search opens its own screen.
                        Activity activity = voiceUIView.activity;
                        activity.startActivity(WebViewActivity.newWebViewIntent(activity.getApplicationContext(), showWebView, null, showWebView));
                    }
                }
            } else if (resultOrdinal == 1) {
                Toast.makeText(voiceUIView.getContext(), R.string.voice_ui_toast_word_reset, Toast.LENGTH_SHORT).show();
            }
            // The action name is saved even when it is the error action, and the next reply's
            // repeat check at the top compares against it; commit writes synchronously on this
            // thread.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(voiceUIView.getContext()).edit();
            edit.putString("voiceUiLastIntent", str);
            edit.commit();
            // The last-use time is saved as epoch milliseconds in string form, for example
            // "1700000000000".
            long currentTimeMillis = System.currentTimeMillis();
            date = new Date(currentTimeMillis);
            str = String.valueOf(date.getTime());
            SharedPreferences.Editor dateEdit = PreferenceManager.getDefaultSharedPreferences(voiceUIView.getContext()).edit();
            dateEdit.putString("voiceUiLastUseDate", str);
            dateEdit.commit();
            // Idle is set again after handling, because starting an activity or loading a page
            // happens while the view is still showing this result.
            voiceUIView.resetToIdle();
        }
    }

    public VoiceUIResponseListener(VoiceUIView voiceUIView) {
        this.voiceUIView = voiceUIView;
    }

    @Override
    public void onFailure(String str) {
        // The failure message is reported after "Error: " (with a space) before handleError takes
        // over.
        VoiceUIView.onResetResult(this.voiceUIView, "Error: " + str);
        VoiceUIView.handleError(this.voiceUIView);
    }

    @Override
    public void onError(int i) {
        // Unlike onFailure, the numeric code follows "Error:" with no space, so error code 500 is
        // reported as "Error:500".
        VoiceUIView.onResetResult(this.voiceUIView, "Error:" + i);
        VoiceUIView.handleError(this.voiceUIView);
    }
}
