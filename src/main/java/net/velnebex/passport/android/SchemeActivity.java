/*
 * Handles deep-link launches. If no "barcodeNo" is stored, it finishes, and first opens
 * SplashActivity when it is the task's only activity. Otherwise it runs a version check with a
 * listener that holds this activity. handleScheme turns the link's host and query parameter into a
 * MainActivity extra and then finishes.
 */
package net.velnebex.passport.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.SchemeVersionCheckListener;
import app.api.VersionCheckApi;

public class SchemeActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.RunningTaskInfo task = am.getRunningTasks(1).get(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key falls back to "", so a missing value and an empty one take the same
        // branch.
        String barcode = prefs.getString("barcodeNo", "");
        if (barcode == null || barcode.length() == 0) {
            // When other activities are in the task, nothing is started, and finishing shows
            // whatever is below.
            if (task.numActivities == 1) {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
            }

            finish();
        } else {
            new VersionCheckApi(getApplicationContext(), new SchemeVersionCheckListener(this)).fetchPage();
        }
    }

    // Passes the deep link's query parameter on to MainActivity
    public static void handleScheme(SchemeActivity context) {
        Intent intentScheme = context.getIntent();
        Uri uri = intentScheme.getData();
        String param1 = null;
        String param2 = null;

        if (uri != null) {
            String host = uri.getHost();

            // A link with no host opens nothing. It only finishes.
            if (!TextUtils.isEmpty(host)) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Together with CLEAR_TOP, this makes an existing MainActivity at the top receive
                // the intent instead of a new instance being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Hosts are matched by suffix and the first match wins. For example, a host ending
                // in "shopFollow" with shopCode "123" gives the extra scheme_shop_code "123". A
                // host that matches with an empty parameter still opens MainActivity, but with no
                // extra.
                if (host.endsWith("shopFollow") && !TextUtils.isEmpty(uri.getQueryParameter("shopCode"))) {
                    param1 = uri.getQueryParameter("shopCode");
                    intent.putExtra("scheme_shop_code", param1);
                } else if (host.endsWith("productDetail") && !TextUtils.isEmpty(uri.getQueryParameter("janCode"))) {
                    param2 = uri.getQueryParameter("janCode");
                    intent.putExtra("scheme_jan_code", param2);
                } else if (host.endsWith("hotelkey") && !TextUtils.isEmpty(uri.getQueryParameter("RoomNo"))) {
                    param2 = uri.getQueryParameter("RoomNo");
                    intent.putExtra("scheme_room_no", param2);
                } else {
                }

                context.startActivity(intent);
            }
        }

        // Finishes on every path, including a link with no data.
        context.finish();
    }
}
