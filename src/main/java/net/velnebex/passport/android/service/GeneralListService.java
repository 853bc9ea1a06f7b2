/*
 * Background intent service that builds a general list request on the application context and
 * starts fetching its page for each intent it handles; the intent's contents are not read.
 */
package net.velnebex.passport.android.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import app.api.GeneralListRequest;

public class GeneralListService extends IntentService {

    public GeneralListService() {
        super("GeneralListService");
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        GeneralListRequest loader = new GeneralListRequest(getApplicationContext(), null);
        loader.fetchPage();

    }

}
