/*
 * Passes page-load progress to the controller, scaled from WebView's 0–100 range into 0–1.
 */
package app.momentum.spaces

import android.webkit.WebChromeClient
import android.webkit.WebView

internal class BroWebChromeClient(val bro: BroController) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, p: Int) {
        bro.progress = p / 100f
    }
}
