/*
 * Feeds WebView navigation decisions and page start and finish events into the controller's
 * fields.
 */
package app.momentum.spaces

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class BroWebViewClient(val bro: BroController) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // Returning true keeps the WebView from loading the link itself, so only https loads in
        // place; http is stored in insecure, tel, sms, mailto and geo go to openOutside, and any
        // other scheme sets a status message.
        return when (request.url.scheme?.lowercase()) {
            "http" -> { bro.insecure = url; true }
            "https" -> false
            "tel", "sms", "mailto", "geo" -> { bro.openOutside(url); true }
            else -> { bro.status = "This link can't be opened in Bro."; true }
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        bro.address = url
        bro.progress = 0.05f
    }

    override fun onPageFinished(view: WebView, url: String) {
        bro.update(bro.tab.copy(url = url, title = view.title.takeUnless { it.isNullOrBlank() } ?: url))
        bro.address = url
        bro.canBack = view.canGoBack()
        bro.canForward = view.canGoForward()
        bro.progress = 1f
    }
}
