/*
 * Serves the bundled Learn pages from app assets inside a WebView and relays a small JSON message
 * protocol between the page and the app. view() builds the WebView once and caches it. reload()
 * and destroy() tear it down, so the next view() call builds a fresh one. Page messages arrive
 * through the "MomentumHost" listener, which keeps the reply proxy so onMessage can answer handoff
 * requests later from the main scope. The visible and failure Compose state fields tell the caller
 * whether the surface is shown and what error text to display.
 */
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
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One Momentum Learn surface for this Space.
 *
 * Hosts the bundled Learn pages in a WebView. Android's host-owned
 * concerns are the narrow message contract, WebKit policy and an
 * opaque hub handoff code exchanged only with the owned origin.
 */
class LearnHost(
    private val context: Context,
    private val account: String,
    private val handoff: suspend () -> String?,
) {
    /**
     * Only open() and close() change visible. failure is cleared by open() and reload() and set on
     * template or main-frame load errors.
     */
    var visible by mutableStateOf(false)
        private set
    var failure by mutableStateOf<String?>(null)
    /**
     * Both callbacks default to no-ops, so links and templates do nothing until the caller assigns
     * them.
     */
    var openLink: (String) -> Unit = {}
    var openFile: (File, String) -> Unit = { _, _ -> }
    /**
     * Handoff coroutines run here on the main thread. The scope is cancelled only in destroy().
     */
    private val scope = MainScope()
    private var web: WebView? = null
    /**
     * Holds the proxy of the most recent accepted page message. reload() clears it, so a late
     * handoff reply finds null and is dropped.
     */
    private var reply: JavaScriptReplyProxy? = null
    fun open() {
        failure = null
        visible = true
    }

    fun close() {
        visible = false
    }

    /**
     * Detaches the view before destroying it and loads nothing. The next view() call creates and
     * loads a new WebView.
     */
    fun reload() {
        web?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        web = null
        reply = null
        failure = null
    }

    fun destroy() {
        scope.cancel()
        reload()
    }

    /**
     * With no WebView, back simply closes. For example, hash "#/a/b" is replaced by "#/a" and the
     * script returns true. An empty hash or "#/" returns false, so the surface closes.
     */
    fun back() {
        val value = web
        if (value == null) {
            close()
            return
        }
        // Pops one segment off the hash route; the page reports whether it could go back.
        value.evaluateJavascript(
            "(function(){var p=(location.hash||'').replace(/^#\\/?/,'').split('/').filter(Boolean);if(!p.length)return false;p.pop();location.replace('#/'+p.join('/'));return true;})()",
        ) { result -> if (result != "true") close() }
    }

    /**
     * Empty 403 response returned for every blocked request.
     */
    private fun refused() = WebResourceResponse(
        "text/plain", "UTF-8", 403, "Unavailable", emptyMap(),
        ByteArrayInputStream(ByteArray(0)),
    )

    /**
     * A missing or unknown "type" falls through every branch and is ignored.
     */
    private fun onMessage(value: JSONObject) {
        when (value.optString("type")) {
            "close" -> close()
            "link" -> {
                val url = value.optString("url")
                // The link must use https and pass FileOrigins.showable before the caller sees it.
                if (url.startsWith("https://") && FileOrigins.showable(url)) openLink(url)
            }
            "template" -> {
                val name = value.optString("name")
                // The name must start with a lowercase letter and contain only lowercase letters,
                // digits and hyphens before ".csv", so "grades-2.csv" passes while "../x.csv"
                // fails. Any exception while copying or opening sets failure.
                if (Regex("[a-z][a-z0-9-]{0,40}\\.csv").matches(name)) runCatching {
                    // The asset is copied into the cache because the caller needs a File. An
                    // earlier copy with the same name is overwritten.
                    val directory = File(context.cacheDir, "learn-templates").also(File::mkdirs)
                    val out = File(directory, name)
                    context.assets.open("myuni/learn/templates/$name")
                        .use { input -> FileOutputStream(out).use { input.copyTo(it) } }
                    openFile(out, name)
                }.onFailure { failure = tr("This template couldn't open.") }
            }
            "handoff" -> scope.launch {
                // An exception from handoff becomes null. A code not made of 40–64 URL-safe
                // characters is also sent to the page as a JSON null.
                val code = runCatching { handoff() }.getOrNull()
                    ?.takeIf { Regex("[A-Za-z0-9_-]{40,64}").matches(it) }
                // reply is read when the coroutine resumes, so if reload() ran in between, nothing
                // is posted.
                reply?.postMessage(
                    JSONObject().put("type", "handoff")
                        .put("code", code ?: JSONObject.NULL).toString(),
                )
            }
        }
    }

    /**
     * A cached view is detached from its old parent and returned as-is, so dark and bg only take
     * effect when a new view is built.
     */
    fun view(dark: Boolean, bg: Int): WebView {
        web?.let { (it.parent as? ViewGroup)?.removeView(it); return it }
        val view = WebView(context).also { web = it }
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // Pages can run scripts and use DOM storage but cannot read files, content URIs or mixed
        // content, cache responses, or open new windows.
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }
        view.setBackgroundColor(bg)
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false)
        val assets = WebViewAssetLoader.AssetsPathHandler(context)
        // Maps /my-uni-app/learn/ and /my-uni-app/brand-kit-v1/ to assets under myuni/. For
        // example, /my-uni-app/learn/index.html is served from myuni/learn/index.html. Other paths
        // yield null, which shouldInterceptRequest turns into a 403.
        val loader = WebViewAssetLoader.Builder()
            .setDomain(MyUniHostPolicy.AUTHORITY)
            .setHttpAllowed(MyUniHostPolicy.httpAllowed)
            .addPathHandler("/my-uni-app/", object : WebViewAssetLoader.PathHandler {
                override fun handle(path: String) = if (
                    path.startsWith("learn/") || path.startsWith("brand-kit-v1/")
                ) assets.handle("myuni/$path") else null
            }).build()

        // Messages count only when they come from the current view, the main frame and an owned
        // origin, and carry string data. Anything else is silently dropped.
        WebViewCompat.addWebMessageListener(
            view, "MomentumHost",
            setOf(MyUniHostPolicy.ORIGIN),
        ) { webView, message, sourceOrigin, isMainFrame, replyProxy ->
            if (webView === web && isMainFrame && MyUniHostPolicy.owned(sourceOrigin) &&
                message.type == WebMessageCompat.TYPE_STRING
            ) {
                // The proxy is stored before parsing, so even malformed JSON updates where later
                // replies go.
                reply = replyProxy
                runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()
                    ?.let(::onMessage)
            }
        }
        // Runs before page scripts on the owned origin only. Values go through JSONObject, so the
        // account text is escaped inside the frozen global.
        WebViewCompat.addDocumentStartJavaScript(
            view,
            "window.MomentumLearn=Object.freeze(" + JSONObject()
                .put("host", "android")
                .put("account", account)
                .put("theme", if (dark) "dark" else "light")
                .put("lang", Lang.code) + ");",
            setOf(MyUniHostPolicy.ORIGIN),
        )

        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                webView: WebView, request: WebResourceRequest,
            ): WebResourceResponse? {
                val url = request.url
                // Requests to origins that are not owned are refused outright, subresources
                // included.
                if (!MyUniHostPolicy.owned(url)) return refused()
                val path = url.path ?: return refused()
                if (path.startsWith("/my-uni-app/")) {
                    // Only GET and HEAD reach the asset loader. A path the loader doesn't handle
                    // is refused.
                    if (request.method !in listOf("GET", "HEAD")) return refused()
                    val response = loader.shouldInterceptRequest(url) ?: return refused()
                    // Script files get an explicit JavaScript MIME type.
                    if (path.endsWith(".js") || path.endsWith(".mjs"))
                        response.mimeType = "text/javascript"
                    // Replaces all loader headers, adding no-store caching and a same-origin-only
                    // content policy.
                    response.responseHeaders = mapOf(
                        "X-Content-Type-Options" to "nosniff",
                        "Cache-Control" to "no-store",
                        "Content-Security-Policy" to
                            "default-src 'none'; script-src 'self'; style-src 'self'; " +
                            "img-src 'self' data:; font-src 'self'; connect-src 'self'; " +
                            "form-action 'self'; base-uri 'none'; object-src 'none'; frame-src 'none'",
                    )
                    return response
                }
                // Non-main-frame /org/ requests return null and fall through to the network.
                // Main-frame /org/ loads are refused.
                if (path.startsWith("/org/") && !request.isForMainFrame) return null
                return refused()
            }

            override fun shouldOverrideUrlLoading(
                webView: WebView, request: WebResourceRequest,
            ): Boolean {
                val url = request.url
                // Navigation inside the Learn section stays in the WebView. Any other owned URL
                // closes the surface instead.
                if (MyUniHostPolicy.owned(url) && url.path?.startsWith("/my-uni-app/learn/") == true)
                    return false
                if (MyUniHostPolicy.owned(url)) {
                    close()
                    return true
                }
                val value = url.toString()
                // External URLs are never loaded here. They reach openLink only for a main-frame,
                // user-gesture navigation that FileOrigins.showable accepts.
                if (request.isForMainFrame && request.hasGesture() && FileOrigins.showable(value))
                    openLink(value)
                return true
            }

            override fun onReceivedError(
                webView: WebView, request: WebResourceRequest, error: WebResourceError,
            ) {
                // Errors from stale views or subresources are ignored.
                if (webView === web && request.isForMainFrame)
                    failure = tr("Learn couldn't open. Try again when you're connected.")
            }
        }
        view.webChromeClient = WebChromeClient()
        // Starts the first load. It is reached only when a new view was built.
        view.loadUrl("${MyUniHostPolicy.ORIGIN}/my-uni-app/learn/index.html")
        return view
    }
}
