/*
 * Fetches the multiple-choice products JSON from the corporate domain and passes the response to a
 * MultipleChoiceCallback built around a ProductStorage.
 */
package net.velnebex.passport.android.service

import android.app.IntentService
import android.content.Intent
import app.api.MultipleChoiceCallback
import app.api.ProductStorage
import app.image.HttpRequester
import net.velnebex.passport.android.fi.R
import okhttp3.Headers

class MultipleChoiceProductService : IntentService("MultipleChoiceProductService") {

    /**
     * Runs on the IntentService worker thread and never reads the intent, so every start performs
     * the same fetch.
     */
    override fun onHandleIntent(intent: Intent?) {
        val productStorage = ProductStorage(applicationContext)

        val httpRequester = HttpRequester()

        // Request without any extra headers
        val headers = Headers.headersOf(*ArrayList<String>(20).toTypedArray())

        // The resource value must end with a slash, because the path is appended to it directly.
        val url = getString(R.string.url_corporate_domain) + "data/multipleChoiceProducts/multipleChoiceProducts.json"

        val multipleChoiceCallback = MultipleChoiceCallback(productStorage, url, null)

        httpRequester.request(ProductStorage.context, url, multipleChoiceCallback, headers)
    }
}
