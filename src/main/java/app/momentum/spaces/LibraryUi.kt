/*
 * Shows the library catalog in a WebView and keeps the screen in step with it. Each retry
 * generation builds one WebView. Its client screens every request and navigation against the owned
 * origin. A web message listener lets the page ask for the screen to close, and back presses go to
 * the page's script first. When the message listener feature is missing, or the main frame fails
 * to load, the web view is replaced by an error panel with Retry and Close buttons. Retry bumps
 * the generation, which builds a new view and disposes of the old one.
 */
package app.momentum.spaces

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.momentum.design.Lang
import app.momentum.design.tr
import app.momentum.design.Momentum
import java.io.ByteArrayInputStream
import org.json.JSONObject

/**
 * Hosts the library web catalog in a locked-down WebView. Requests outside the owned origin are
 * refused, and only user-initiated HTTPS navigations away from it are handed to [openLink].
 */
@Composable
fun LibraryScreen(vm: LibraryViewModel, openLink: (String) -> Unit) {
  val tokens = Momentum.tokens
  val context = LocalContext.current
  // Checked once. When it is false the web view is never shown, only the update message, and Retry
  // is hidden because a rebuilt view would hit the same limit.
  val webMessageAvailable = remember { WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) }
  var failure by remember { mutableStateOf<String?>(null) }
  // Keys both the remembered view and the key block below, so incrementing it swaps in a brand-new
  // WebView.
  var generation by remember { mutableIntStateOf(0) }
  val dark = tokens.isDark
  // A fresh WebView is built for every retry generation.
  val launchedView = remember(generation) {
    // The theme colours, dark flag and language are read only here, so they change only when the
    // generation changes.
    WebView(context).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.allowContentAccess = false
      settings.allowFileAccess = false
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      settings.javaScriptCanOpenWindowsAutomatically = false
      settings.setSupportMultipleWindows(false)
      setBackgroundColor(tokens.bg.toArgb())
      // Applies to this view only; first-party cookies and DOM storage still work.
      CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
      if (webMessageAvailable) {
        // Registered before loadUrl, so the page finds a MomentumHost object from its first load,
        // but only in frames whose origin matches LibraryWeb.RULE.
        WebViewCompat.addWebMessageListener(
          this,
          "MomentumHost",
          setOf(LibraryWeb.RULE),
        ) { _, message, origin, isMainFrame, _: JavaScriptReplyProxy ->
          // Only accept string messages from the library's main frame.
          if (!isMainFrame || !origin.toString().let(LibraryWeb::fromLibrary) || message.type != WebMessageCompat.TYPE_STRING) {
            return@addWebMessageListener
          }
          // A payload such as {"type":"close"} closes the screen; malformed JSON gives null, a
          // missing type gives an empty string, and both are ignored.
          val action = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()?.optString("type")
          if (action == "close") vm.close()
        }
      }
      webViewClient = object : WebViewClient() {
        // An empty 403 body, so a blocked request fails inside the page without reaching the
        // network.
        private fun refused(): WebResourceResponse = WebResourceResponse(
          "text/plain",
          "UTF-8",
          403,
          "Unavailable",
          emptyMap(),
          ByteArrayInputStream(ByteArray(0)),
        )

        // Returning null lets the WebView load the owned URL normally; this callback runs off the
        // main thread.
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
          if (LibraryWeb.owned(request.url.toString())) null else refused()

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
          val destination = request.url.toString()
          // False keeps owned navigations inside this WebView.
          if (LibraryWeb.owned(destination)) return false
          // Navigation away from the owned origin is always cancelled; only a user-initiated
          // main-frame HTTPS navigation is handed to openLink.
          if (request.isForMainFrame && request.hasGesture() && destination.startsWith("https://")) {
            openLink(destination)
          }
          // The WebView always drops this navigation. A script redirect to another HTTPS site
          // without a user gesture is therefore dropped with no external open.
          return true
        }

        // Clears an earlier error message once a new page starts loading.
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
          failure = null
        }

        override fun onReceivedError(
          view: WebView,
          request: WebResourceRequest,
          error: WebResourceError,
        ) {
          // Subresource failures are ignored; only a main-frame failure sets the message, which
          // swaps the panel in.
          if (request.isForMainFrame) {
            failure = tr("The library couldn't open. Check your connection and try again.")
          }
        }
      }
      webChromeClient = WebChromeClient()
      loadUrl(LibraryWeb.startUrl(dark, Lang.code))
    }
  }
  // Detach and destroy the WebView when it leaves the composition.
  DisposableEffect(launchedView) {
    onDispose {
      (launchedView.parent as? ViewGroup)?.removeView(launchedView)
      // Runs when the screen leaves composition or a retry remembers a new view; the view is
      // removed from its parent before destroy.
      launchedView.destroy()
    }
  }
  // Back goes to the page first; the screen closes when the page doesn't handle it.
  BackHandler {
    // Boolean() makes the callback's JSON result "true" or "false" even when MomentumLibrary is
    // absent, so a page without it closes the screen; a script error gives another value and also
    // closes.
    launchedView.evaluateJavascript("Boolean(window.MomentumLibrary && MomentumLibrary.back())") { handled ->
      if (handled != "true") vm.close()
    }
  }

  Box(Modifier.fillMaxSize().background(tokens.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
    // A missing listener feature takes precedence over a load failure.
    val displayedFailure = when {
      !webMessageAvailable ->
        tr("Update Android System WebView to use the Library.")
      failure != null -> failure
      else -> null
    }
    if (displayedFailure != null) {
      Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(tr("Library"), style = MaterialTheme.typography.headlineMedium, color = tokens.text)
        Text(displayedFailure, style = MaterialTheme.typography.bodyLarge, color = tokens.muted)
        if (webMessageAvailable) {
          // Clears the message and bumps the generation, so a fresh view loads the start URL
          // again.
          Button(
            onClick = {
              failure = null
              generation++
            },
            modifier = Modifier.heightIn(min = 48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = tokens.action, contentColor = tokens.onAction),
          ) { Text(tr("Retry")) }
        }
        Button(
          onClick = { vm.close() },
          modifier = Modifier.heightIn(min = 48.dp),
          colors = ButtonDefaults.buttonColors(containerColor = tokens.surface, contentColor = tokens.text),
        ) { Text(tr("Close")) }
      }
    } else {
      // Without the key, AndroidView would keep its first factory result, a view that a retry has
      // already destroyed; the key reruns the factory for the new view.
      key(generation) {
        AndroidView({
          // The remembered view may still be attached elsewhere; detach it before attaching here.
          (launchedView.parent as? ViewGroup)?.removeView(launchedView)
          launchedView
        }, Modifier.fillMaxSize())
      }
    }
  }
}
