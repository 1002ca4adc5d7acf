/*
 * Embeds a web-based Learn screen in Compose, backed by a LearnHost that owns the web view.
 * rememberLearnHost keeps one host per context and account and destroys it when it leaves
 * composition. LearnScreen sends both system and toolbar back presses to that host. It shows the
 * host's view, or a message in its place when WebView lacks required features or the host reports
 * a failure.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewFeature
import app.momentum.design.Momentum
import app.momentum.design.tr

// Script that drops the last segment of the hash route; evaluates to true if it navigated.
private const val UP_ONE_LEVEL =
  "(function(){var p=(location.hash||'').replace(/^#\\/?/,'').split('/').filter(Boolean);" +
    "if(!p.length)return false;p.pop();location.replace('#/'+p.join('/'));return true;})()"

@Composable
fun rememberLearnHost(accountId: String, handoff: suspend () -> String? = { null }): LearnHost {
  val context = LocalContext.current
  // Keying on context and accountId means switching accounts builds a fresh host rather than
  // reusing one bound to the old account.
  val host = remember(context, accountId) { LearnHost(context, accountId, handoff) }
  // Because the effect is keyed on host, a new host disposes the previous one, so each host is
  // destroyed exactly once.
  DisposableEffect(host) {
    onDispose { host.destroy() }
  }
  return host
}

@Composable
fun LearnScreen(host: LearnHost) {
  val tokens = Momentum.tokens
  // Both document-start scripts and web message listeners must be supported; the check runs once
  // and is remembered.
  val capable =
    remember {
      WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    }

  // System back is always intercepted while this screen is composed, leaving host.back to decide
  // what happens.
  BackHandler { host.back() }

  Column(
    modifier =
      Modifier
        .fillMaxSize()
        .background(tokens.bg)
        .windowInsetsPadding(WindowInsets.safeDrawing)
        .imePadding(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    ToolsBar(title = tr("Learn"), back = host::back, backLabel = "Back")
    // Missing features take precedence over a host failure: with an outdated WebView and a
    // failure, the update message shows and Retry is hidden.
    val blocker =
      when {
        !capable -> tr("Update Android System WebView to use Learn.")
        host.failure != null -> host.failure
        else -> null
      }
    if (blocker != null) {
      Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(blocker, color = tokens.muted, style = MaterialTheme.typography.bodyLarge)
        // Retry appears only when features are present, since reloading cannot supply missing
        // WebView capabilities.
        if (capable) {
          Button(
            onClick = host::reload,
            modifier = Modifier.heightIn(min = 48.dp),
            colors =
              ButtonDefaults.buttonColors(
                containerColor = tokens.action,
                contentColor = tokens.onAction,
              ),
          ) {
            Text(tr("Retry"))
          }
        }
      }
    } else {
      // Theme darkness and background colour are passed only when the view is created, as there is
      // no update block to reapply them.
      AndroidView(
        factory = { host.view(tokens.isDark, tokens.bg.toArgb()) },
        modifier = Modifier.fillMaxSize(),
      )
    }
  }
}
