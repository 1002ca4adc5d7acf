package app.momentum.spaces

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatAlignCenter
import androidx.compose.material.icons.outlined.FormatAlignLeft
import androidx.compose.material.icons.outlined.FormatAlignRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import org.json.JSONObject

private fun docEditorRedo(webView: MutableState<WebView?>) =
    docEditorJs(webView, "Ed.cmd('redo')")

@Composable
private fun LazyItemScope.alignLeftItem(edState: MutableState<EdState>, webView: MutableState<WebView?>) {
    val s = docEditorState(edState)
    // The page sends "left" when alignment is absent, so Align left shows as active by default.
    BarIcon(Icons.Outlined.FormatAlignLeft, "Align left", s.a == "left", false) { docEditorJs(webView, "Ed.align('left')") }
}

@Composable
private fun LazyItemScope.alignCenterItem(edState: MutableState<EdState>, webView: MutableState<WebView?>) {
    val s = docEditorState(edState)
    BarIcon(Icons.Outlined.FormatAlignCenter, "Centre", s.a == "center", false) { docEditorJs(webView, "Ed.align('center')") }
}

@Composable
private fun LazyItemScope.alignRightItem(edState: MutableState<EdState>, webView: MutableState<WebView?>) {
    val s = docEditorState(edState)
    BarIcon(Icons.Outlined.FormatAlignRight, "Align right", s.a == "right", false) { docEditorJs(webView, "Ed.align('right')") }
}

/** Builds the editor's locked-down web view, serving the bundled editor page, plus a native
 *  message bridge carrying doc, readiness and format state. */
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
private fun createDocWebView(
    tokens: MomentumTokens,
    context: Context,
    webView: MutableState<WebView?>,
    docReady: MutableState<Boolean>,
    docEdState: MutableState<EdState>,
    vm: ToolsViewModel,
): WebView = WebView(context).apply {
    layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    with(settings) {
        javaScriptEnabled = true
        domStorageEnabled = false
        allowFileAccess = false // the asset loader serves the bundle
        allowContentAccess = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        javaScriptCanOpenWindowsAutomatically = false
        setSupportMultipleWindows(false)
        blockNetworkLoads = true
        cacheMode = WebSettings.LOAD_NO_CACHE
    }
    setBackgroundColor(tokens.bg.toArgb())
    val loader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()

    // Trusted native bridge: package-owned assets only, HTTPS origin-gated. Document text is
    // accepted only after JSON parsing and type validation.
    WebViewCompat.addWebMessageListener(
        this, "ToolsNative", setOf("https://appassets.androidplatform.net")
    ) { _, message, _, isMainFrame, _ ->
        if (!isMainFrame || message.type != WebMessageCompat.TYPE_STRING) return@addWebMessageListener
        // Malformed JSON becomes null, which matches no branch, so the message is dropped.
        val parsed = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()
        // A missing "type" reads as an empty string and falls through every branch.
        when (parsed?.optString("type")) {
            "ready" -> docReady.value = true
            "doc" -> parsed.optJSONObject("doc")?.toString()?.let {
                // Only a "changed" value of exactly 1 marks the document as edited; a missing
                // field reads as 0.
                vm.docFromEditor(it, parsed.optInt("changed") == 1)
            }
            "state" -> docEdState.value = EdState(
                b = parsed.optInt("b") == 1,
                i = parsed.optInt("i") == 1,
                u = parsed.optInt("u") == 1,
                k = parsed.optString("k", "p"),
                a = parsed.optString("a", "left")
            )
        }
    }
    webViewClient = object : WebViewClient() {
        // The loader returns null for URLs outside /assets/, leaving them to the WebView, where
        // network loads are blocked.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
            loader.shouldInterceptRequest(request.url)
    }
    // This origin must match the one allowed by the message listener, or the page's messages are
    // ignored.
    loadUrl("https://appassets.androidplatform.net/assets/tools/editor.html")
    // The view is published only after settings, bridge and client are in place.
    webView.value = this
}

/**
 * Shared state is cleared only if it still points at this view, so a newer view registered since
 * is left alone; the target is destroyed either way.
 */
private fun disposeDocWebView(
    webView: MutableState<WebView?>,
    docReady: MutableState<Boolean>,
    target: WebView,
) { if (webView.value === target) { webView.value = null; docReady.value = false }; target.destroy() }

private fun renameDocResult(renameOpen: MutableState<Boolean>, vm: ToolsViewModel, name: String?) {
    // A null name means no rename; the dialog closes either way.
    renameOpen.value = false; if (name != null) vm.renameDoc(name)
}

private fun docEditorSaveAndClose(vm: ToolsViewModel, sheetOpen: MutableState<Boolean>) {
    sheetOpen.value = false
    // The screen changes only once the save callback runs, not when the sheet closes.
    vm.saveDoc { vm.setScreen("home") }
}

private fun docEditorDiscard(vm: ToolsViewModel, sheetOpen: MutableState<Boolean>) {
    sheetOpen.value = false
    // The dirty flag is cleared without saving before leaving for home.
    vm.setDocDirty(false); vm.setScreen("home")
    vm.refresh()
}

private fun docEditorDismiss(sheetOpen: MutableState<Boolean>) { sheetOpen.value = false }

/** A thin vertical separator between groups of toolbar buttons. */
@Composable
private fun BarDivider() {
    Box(
        Modifier
            .padding(horizontal = 4.dp)
            .width(1.dp)
            .height(24.dp)
            .background(Momentum.tokens.border.copy(alpha = 0.35f))
    )
}
