package net.velnebex.passport.android.service

import android.app.IntentService
import android.content.Intent
import app.api.MultipleChoiceCallback
import app.api.ProductStorage
import app.image.HttpRequester
import g.v

class MultipleChoiceProductService : IntentService("MultipleChoiceProductService") {

    /**
     * Runs on the IntentService worker thread, which handles queued intents one at a time, so
     * overlapping starts are processed in order.
     */
    override fun onHandleIntent(intent: Intent?) {
        val productStorage = ProductStorage(applicationContext)

        val httpRequester = HttpRequester()

        // Request without any extra headers
        val headers = v(ArrayList<String>(20).toTypedArray(), null)

        val url = "https://www.shop.example/data/multipleChoiceProducts/multipleChoiceProducts.json"

        val multipleChoiceCallback = MultipleChoiceCallback(productStorage, url, null)

        httpRequester.request(ProductStorage.context, url, multipleChoiceCallback, headers)
    }
}
