/*
 * Hosts My Uni in a web view inside Spaces and picks what the screen shows. rememberMyUniHost
 * keeps one MyUniHost per context and account. It passes callbacks through updated-state holders,
 * keeps the host's foreground flag in step with the lifecycle and destroys the host when the
 * effect is disposed. MyUniScreen sends theme and dock to the host and wires the book actions. It
 * then shows an error panel, the books screen or the web view, checked in that order.
 */
package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebViewFeature
import app.momentum.design.Momentum
import app.momentum.design.tr

@Composable
fun rememberMyUniHost(
    accountId: String,
    stepSpace: (Int) -> Unit,
    openSpaces: () -> Unit,
    handoff: suspend () -> String? = { null },
): MyUniHost {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The remembered host is not rebuilt when these lambdas change, so it reads each holder's
    // current value at call time instead of keeping the first lambdas it was given.
    val openAction = rememberUpdatedState(openSpaces)
    val stepAction = rememberUpdatedState(stepSpace)
    val handoffAction = rememberUpdatedState(handoff)
    // Keyed on context and accountId, so switching account builds a new host, and the effect
    // below, keyed on host, disposes and destroys the old one.
    val host = remember(context, accountId) {
        MyUniHost(
            context = context,
            accountId = accountId,
            step = { stepAction.value(it) },
            openSpacesAction = { openAction.value() },
            handoffAction = { handoffAction.value() },
        )
    }
    DisposableEffect(host, lifecycle) {
        // Sets the flag at once from the current state; foreground is true only at RESUMED, so
        // after a pause the state is STARTED and the flag is false.
        host.foreground(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        // Every event recomputes from the lifecycle's current state rather than from the event
        // type, so any event leaves the flag matching the state.
        val observer = LifecycleEventObserver { _, _ ->
            host.foreground(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Runs when the screen leaves composition and also when host or lifecycle changes, so
            // a replaced host is always destroyed.
            host.destroy()
        }
    }
    return host
}

@Composable
fun MyUniScreen(
    host: MyUniHost,
    books: BooksViewModel,
    dock: String = "none",
    tablet: Boolean = false,
    exit: () -> Unit,
) {
    val tokens = Momentum.tokens
    // Called on every recomposition, so a theme or dock change reaches the host without a separate
    // effect.
    host.setLook(tokens.isDark, dock)
    // Checked once and kept; both web view features must be present, or the screen shows the
    // update message.
    val runtimeSupported = remember {
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    }
    // Always enabled, so back goes to the host even while the error panel or books screen is
    // showing.
    BackHandler { host.back() }
    host.openBooks = remember(books) { { books.visible = true } }
    host.openReading = remember(books) { { reading: LibraryReading -> books.openReading(reading) } }
    // An unsupported account wins over a missing runtime, which wins over the host's own failure;
    // null means nothing is wrong.
    val issue = when {
        !host.supportedAccount -> "My Uni isn't configured for this connection."
        !runtimeSupported -> "Update Android System WebView to use My Uni safely inside Spaces."
        else -> host.failure
    }
    // Wide layout pads only for navigation bars and the keyboard while books are hidden;
    // otherwise the whole safe drawing area is reserved.
    val insets = if (tablet && !books.visible) {
        WindowInsets.navigationBars.union(WindowInsets.ime)
    } else {
        WindowInsets.safeDrawing
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .windowInsetsPadding(insets),
        contentAlignment = if (tablet) Alignment.TopCenter else Alignment.TopStart,
    ) {
        when {
            issue != null -> Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    tr("My Uni"),
                    color = tokens.text,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(issue, color = tokens.muted, style = MaterialTheme.typography.bodyLarge)
                // Retry appears only when the issue comes from host.failure, because the first two
                // issues cannot change by retrying.
                if (host.supportedAccount && runtimeSupported) Button(
                    host::retry,
                    Modifier.heightIn(min = 48.dp),
                    colors = ButtonDefaults.buttonColors(tokens.action, tokens.onAction),
                ) { Text(tr("Retry")) }
                OutlinedButton(exit, Modifier.heightIn(min = 48.dp)) {
                    Text(tr("Back to Spaces"), color = tokens.text)
                }
            }
            books.visible -> BooksScreen(books) { books.visible = false }
            // When no branch matches, the box stays empty; on tablets the view is capped at 752dp
            // wide and centred by TopCenter.
            host.canLoad || host.hasView -> AndroidView(
                factory = { host.view() },
                modifier = if (tablet) Modifier.fillMaxHeight().widthIn(max = 752.dp).fillMaxWidth()
                else Modifier.fillMaxSize(),
            )
        }
    }
}
