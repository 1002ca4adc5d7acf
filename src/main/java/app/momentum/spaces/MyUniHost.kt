package app.momentum.spaces

import android.content.Context
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import app.momentum.design.Lang
import app.momentum.design.tr
import java.io.ByteArrayInputStream
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The My Uni web app (campus pages under [MyUniHostPolicy.HOME]) in one WebView per account.
 * Like [LearnHost], it keeps to the owned origin, serves the bundled pages itself and talks to the
 * page only through the "MomentumHost" message channel: step to the next or previous Space, go
 * back to Spaces, open the books shelf, a library reading or one of Spaces' own My Uni screens
 * (as the role chosen on the page), and the hub handoff code.
 */
class MyUniHost(
    private val context: Context,
    private val accountId: String,
    private val step: (Int) -> Unit,
    private val openSpacesAction: () -> Unit,
    private val handoffAction: suspend () -> String?,
) {
    /** False when the origin isn't secure or the account id isn't a UUID: My Uni can't run. */
    val supportedAccount: Boolean = MyUniHostPolicy.available(accountId)
    var failure by mutableStateOf<String?>(null)
        private set
    /** True while the app is in the foreground; a view is only built then. */
    var canLoad by mutableStateOf(false)
        private set
    /** Whether a view exists, so it stays on screen while the app is in the background. */
    var hasView by mutableStateOf(false)
        private set
    var openBooks: () -> Unit = {}
    var openReading: (LibraryReading) -> Unit = {}
    var openScreen: (screen: String, role: String) -> Unit = { _, _ -> }

    private val scope = MainScope()
    private var web: WebView? = null
    private var reply: JavaScriptReplyProxy? = null
    private var dark = false
    private var dock = "none"

    fun foreground(on: Boolean) {
        canLoad = on && supportedAccount
        web?.let { if (on) it.onResume() else it.onPause() }
    }

    /** The theme and dock the page draws with; a change reaches an open page as a "look" message. */
    fun setLook(dark: Boolean, dock: String) {
        if (dark == this.dark && dock == this.dock) return
        this.dark = dark
        this.dock = dock
        reply?.postMessage(look().put("type", "look").toString())
    }

    private fun look() = JSONObject().put("theme", if (dark) "dark" else "light").put("dock", dock)

    /** Back walks the page's history first; at its start it returns to Spaces. */
    fun back() {
        val view = web
        if (view != null && view.canGoBack()) view.goBack() else openSpacesAction()
    }

    /** Drops the view and the failure; the next [view] call builds a fresh page. */
    fun retry() {
        web?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        web = null
        reply = null
        hasView = false
        failure = null
    }

    fun destroy() {
        // Cancelled first so that no pending handoff posts to a torn-down view.
        scope.cancel()
        retry()
    }

    private fun refused() = WebResourceResponse(
        "text/plain", "UTF-8", 403, "Unavailable", emptyMap(),
        ByteArrayInputStream(ByteArray(0)),
    )

    private fun onMessage(value: JSONObject) {
        when (value.optString("type")) {
            "step" -> value.optInt("by").takeIf { it == 1 || it == -1 }?.let(step)
            "spaces" -> openSpacesAction()
            "books" -> openBooks()
            "reading" -> value.optJSONObject("reading")?.let { LibraryReading.parse(it.toString()) }?.let(openReading)
            "open" -> openScreen(value.optString("screen"), value.optString("role"))
            "handoff" -> scope.launch {
                // A failed handoff, or a code outside 40–64 characters of [A-Za-z0-9_-], is posted
                // back as JSON null.
                val code = runCatching { handoffAction() }.getOrNull()
                    ?.takeIf { Regex("[A-Za-z0-9_-]{40,64}").matches(it) }
                reply?.postMessage(
                    JSONObject().put("type", "handoff").put("code", code ?: JSONObject.NULL).toString(),
                )
            }
        }
    }

    fun view(): WebView {
        // The existing view keeps its page; it is detached first because a view has one parent.
        web?.let { (it.parent as? ViewGroup)?.removeView(it); return it }
        val view = WebView(context).also { web = it }
        hasView = true
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        )
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
        val assets = WebViewAssetLoader.AssetsPathHandler(context)
        val loader = WebViewAssetLoader.Builder()
            .setDomain(MyUniHostPolicy.AUTHORITY)
            .setHttpAllowed(MyUniHostPolicy.httpAllowed)
            .addPathHandler(MyUniHostPolicy.PREFIX, object : WebViewAssetLoader.PathHandler {
                // Only the campus pages and the brand kit are served; anything else is refused.
                override fun handle(path: String) = if (
                    path.startsWith("campus/") || path.startsWith("brand-kit-v1/")
                ) assets.handle("myuni/$path") else null
            }).build()

        WebViewCompat.addWebMessageListener(
            view, "MomentumHost", setOf(MyUniHostPolicy.ORIGIN),
        ) { webView, message, sourceOrigin, isMainFrame, replyProxy ->
            if (webView === web && isMainFrame && MyUniHostPolicy.owned(sourceOrigin) &&
                message.type == WebMessageCompat.TYPE_STRING
            ) {
                reply = replyProxy
                runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()?.let(::onMessage)
            }
        }
        WebViewCompat.addDocumentStartJavaScript(
            view,
            "window.MomentumMyUni=Object.freeze(" + look()
                .put("host", "android")
                .put("account", accountId)
                .put("lang", Lang.code) + ");",
            setOf(MyUniHostPolicy.ORIGIN),
        )
        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(webView: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url
                if (!MyUniHostPolicy.owned(url)) return refused()
                val path = url.path ?: return refused()
                if (path.startsWith(MyUniHostPolicy.PREFIX)) {
                    if (request.method !in listOf("GET", "HEAD")) return refused()
                    return loader.shouldInterceptRequest(url) ?: refused()
                }
                // Other owned paths (the college's own API) go to the network.
                return null
            }

            override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean =
                // Pages of My Uni stay in the view; everything else is blocked.
                !(MyUniHostPolicy.owned(request.url) && request.url.path?.startsWith(MyUniHostPolicy.PREFIX) == true)

            override fun onReceivedError(webView: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (webView === web && request.isForMainFrame)
                    failure = tr("My Uni couldn't open. Try again when you're connected.")
            }
        }
        view.webChromeClient = WebChromeClient()
        view.loadUrl(MyUniHostPolicy.HOME)
        return view
    }
}
