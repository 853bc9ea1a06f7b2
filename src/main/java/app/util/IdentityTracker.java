/*
 * Sends two kinds of SDK events. syncVisitorId builds an identity sync event that maps a fixed
 * customer ID key to the given barcode number as an authenticated identifier, and hands it to the
 * identity core. trackState requires an activity and a page name, and reads the stored "barcodeNo"
 * preference as the user ID. When Analytics.a is set, it sends that ID as "vid" in an
 * UpdateVisitorIdentifier event. It then sends the page name and the map from param.toParamMap()
 * as context data in an "Analytics Track" event.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.model.analytics.AnalyticsParams;

import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.AnalyticsCore;
import com.adobe.marketing.mobile.Core;
import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.EventData;
import com.adobe.marketing.mobile.EventHub;
import com.adobe.marketing.mobile.EventSource;
import com.adobe.marketing.mobile.EventType;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.IdentityCore;
import com.adobe.marketing.mobile.Log;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.StringUtils;
import com.adobe.marketing.mobile.VisitorID;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends visitor identifier syncs and page state tracking to Adobe.
 */
public class IdentityTracker {
    public Context context;

    public IdentityTracker(Context context) {
        this.context = context;
    }

    public void syncVisitorId(String barcodeNo) {
        // A null or empty barcode number throws before any SDK member is touched.
        if (TextUtils.isEmpty(barcodeNo)) {
            throw new IllegalArgumentException("Argument barcodeNo is a required parameter.");
        }

        String visitorId = barcodeNo;
        String customerIdKey = "muji_passport_id";
        VisitorID.AuthenticationState state = VisitorID.AuthenticationState.AUTHENTICATED;
        // When Identity.a is null, or the StringUtils.a check on the key is true, only a message
        // is passed to Log.b or Log.d and nothing is sent.
        if (Identity.a == null) {
            Log.b("Identity", "syncIdentifier : Unable to sync Visitor identifiers because (%s)",
                    "Context must be set before calling SDK methods");
        } else if (StringUtils.a(customerIdKey)) {
            Log.d("Identity", "syncIdentifier : Unable to sync Visitor identifier due to null or empty identifierType");
        } else {
            Log.c("Identity", "syncIdentifier : Processing a request to sync Visitor identifier.");
            IdentityCore identityCore = Identity.a;
            if (!StringUtils.a(customerIdKey)) {
                HashMap<String, String> identifiers = new HashMap<>();
                identifiers.put(customerIdKey, visitorId);
                EventData data = new EventData();
                data.o("visitoridentifiers", identifiers);
                // The authentication state goes out as its getValue() result, with "forcesync"
                // false and "issyncevent" true.
                data.k("authenticationstate", state.getValue());
                data.j("forcesync", false);
                data.j("issyncevent", true);
                Event.Builder builder = new Event.Builder("IdentityRequestIdentity", EventType.i, EventSource.g);
                builder.b();
                builder.a.g = data;
                Event event = builder.a();
                identityCore.a.f(event);
                Log.c("IdentityCore", "dispatchIDSyncEvent : Identity Sync event has been added to event hub : %s",
                        event);
            }
        }
    }

    public void trackState(Activity activity, String pageName, AnalyticsParams param) {
        // Both checks throw IllegalArgumentException before preferences or the SDK are read.
        if (activity == null) {
            throw new IllegalArgumentException("Argument activity is a required parameter.");
        }
        if (TextUtils.isEmpty(pageName)) {
            throw new IllegalArgumentException("Argument pageName is a required parameter.");
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String userID = pref.getString("barcodeNo", "");
        if (userID == null || userID.equals("")) { // 取得できなかった場合は空文字列にする
            userID = "";
        }

        StringBuilder builder = new StringBuilder();
        // param must be non-null here; toParamMap is called on it again later to build the map
        // that is sent.
        Map<String, String> contextData = param.toParamMap();
        for (Map.Entry<String, String> entry : contextData.entrySet()) {
            // Puts ", " before every entry but the first, giving for example "a=1, b=2" for two
            // entries, in the map's iteration order.
            if (!builder.toString().isEmpty()) {
                builder.append(", ");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }

        /* 分析用にログ出力する */
        String template = "SC track pageName: %s userID: %s context: %s";
        String.format(template, pageName, userID, builder.toString());

        // バーコード番号を visitor ID として送信
        AnalyticsCore analyticsCore = Analytics.a;
        // When Analytics.a is null, the visitor ID update is skipped, but the state tracking below
        // still runs.
        if (analyticsCore != null) {
            EventHub eventHub = analyticsCore.a;
            Event.Builder updateVID = new Event.Builder("UpdateVisitorIdentifier", EventType.e, EventSource.g);
            EventData vidData = new EventData();
            // The user ID is sent even when it is empty, since the preference fallback is an empty
            // string.
            vidData.n("vid", userID);
            updateVID.b();
            updateVID.a.g = vidData;
            eventHub.f(updateVID.a());
        }

        // These two MobileCore calls run before MobileCore.a is read below, whether or not the
        // visitor ID update was sent.
        MobileCore.e(activity.getApplication());
        MobileCore.c(null);

        HashMap<String, String> map = param.toParamMap();
        Core core = MobileCore.a;
        // When MobileCore.a is null, only the page name and a message go to Log.a, and no track
        // event is sent.
        if (core == null) {
            Log.a("MobileCore", "Failed to track state %s (%s)", pageName, "Context must be set before calling SDK methods");
        } else {
            EventData data = new EventData();
            data.n("state", pageName);
            data.o("contextdata", map);
            // The page name and the context map travel together in one EventData, under "state"
            // and "contextdata".
            Event.Builder trackBuilder = new Event.Builder("Analytics Track", EventType.m, EventSource.f);
            trackBuilder.b();
            trackBuilder.a.g = data;
            Event event = trackBuilder.a();
            core.b.f(event);
        }
    }
}
