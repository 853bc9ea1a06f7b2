/*
 * Background intent service that follows each store whose code arrives in the "store_codes" string
 * list extra, sending one add-favorite request per code. Results are not acted on, because the
 * success, failure and error callbacks are all empty.
 */
package net.velnebex.passport.android.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import app.api.FavoriteStoreApi;
import app.api.ResponseCallback;

import java.util.List;

import org.json.JSONObject;

public class IntroFollowStoreService extends IntentService {

    public IntroFollowStoreService() {
        super("IntroFollowStoreService");
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {

        List<String> followStoreCodes = intent.getStringArrayListExtra("store_codes");
        // A missing or empty list stops the service at once, and no request is sent.
        if (followStoreCodes == null || followStoreCodes.size() == 0) {
            stopSelf();
            return;

        }

        // A new API object is created for each code, and duplicate codes produce duplicate
        // requests.
        for (String storeCode : followStoreCodes) {
            FavoriteStoreApi api = new FavoriteStoreApi(getApplicationContext());
            api.addFavoriteStore(storeCode, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onFailure(String errorMessage) {
                }

                @Override
                public void onError(int statusCode) {
                }
            });

        }
    }

}
