/*
 * Asks the server to check the barcode number and PIN stored on the device. The request carries
 * the first-salt authentication parameters plus the two values read from default shared
 * preferences, and is sent to a v4 Mpl path with the last sendRequest flag true.
 */
package app.api.barcode;

import android.content.Context;
import android.preference.PreferenceManager;

import app.api.ApiClient;
import app.api.ResponseCallback;
import app.image.RequestParams;
import app.net.api.ApiUrls;
import app.net.api.AuthParams;

import app.util.TextBuilder;

import net.velnebex.passport.android.fi.R;

public class BarcodePinApi extends ApiClient {
    public Context context;

    public BarcodePinApi(Context context) {
        super(context);
        this.context = context;
    }

    public void checkBarcodePin(ResponseCallback callback) {
        ApiUrls urlBuilder = new ApiUrls(context);
        StringBuilder builder = new StringBuilder().append(ApiUrls.baseUrl)
                .append(urlBuilder.buildApiPath(ApiUrls.ServerName.Mpl, ApiUrls.ApiVersion.v4));
        String url = TextBuilder.appendResource(ApiUrls.context, R.string.api_check_barcode_pin, builder);
        RequestParams params = new AuthParams(context).buildFirstSaltParams();
        String barcodeNo, barcodePin;
        // Preferences are read through AuthParams.context, not this instance's context field. A
        // missing entry falls back to the default, so the nowBarcodeNo parameter is always sent.
        barcodeNo = PreferenceManager.getDefaultSharedPreferences(AuthParams.context).getString("barcodeNo", "");
        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }
        params.params.put("nowBarcodeNo", barcodeNo);
        // The PIN follows the same rule as the number: a missing entry still yields a
        // nowBarcodePin parameter.
        barcodePin = PreferenceManager.getDefaultSharedPreferences(AuthParams.context).getString("barcodePin", "");
        if (barcodePin == null || barcodePin.equals("")) {
            barcodePin = "";
        }
        params.params.put("nowBarcodePin", barcodePin);
        // The return value is dropped, so the caller learns the outcome only through what
        // sendRequest does with callback.
        sendRequest(url, callback, params, true);
    }
}
