/*
 * Hosts a document editor that runs as a web page inside a WebView, with a header menu above it
 * and a formatting toolbar below it. The page reports back through callbacks: readiness turns the
 * text tools on, and selection state decides which toolbar buttons are highlighted. Toolbar
 * buttons send script commands into the page. Leaving the editor, sharing and saving a copy all
 * call flush first, so the page writes out its pending edit before the model saves or the screen
 * closes. The created WebView is kept in the shared `webView` state so that `js` and `flush` can
 * reach it later.
 */
package app.momentum.spaces

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatAlignLeft
import androidx.compose.material.icons.automirrored.outlined.FormatAlignRight
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.FormatAlignCenter
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.FormatItalic
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.FormatListNumbered
import androidx.compose.material.icons.outlined.FormatUnderlined
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable screen for editing one document; `onClose` is only reached through flush, on hardware
 * back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DocEditor(webView: MutableState<WebView?>, model: ToolsViewModel, actions: FileActions, onClose: () -> Unit) {
    val tokens = MomentumTheme.tokens
    var ready by remember { mutableStateOf(false) }   // docs/ready → enables the text tools
    var state by remember { mutableStateOf(EdState()) }  // docs/state → live selection state
    var renaming by remember { mutableStateOf(false) }
    // Controls whether the overflow menu is open; each menu item closes it before doing its work.
    var mToolsMenu by remember { mutableStateOf(false) }

    // Runs a script in the editor page.
    fun js(script: String) {
        // If no WebView has been created yet, the script is silently dropped; the result callback
        // is null, so any return value is ignored.
        webView.value?.evaluateJavascript(script, null)
    }

    // Lets the page write out its pending edit, then continues with `then`.
    fun flush(then: () -> Unit) {
        val w = webView.value
        // Falls back to running `then` at once, with no page flush, when the page has not reported
        // ready, no view exists, or the model is detached. For example, pressing back before
        // docs/ready closes the editor immediately.
        if (!ready || w == null || !model.isAttached) {
            then()
            return
        }
        // `then` runs inside the result callback, so it waits until the page's `Ed.flush()` has
        // returned; the returned value itself is ignored.
        w.evaluateJavascript("Ed.flush()") { then() }
    }

    // Hardware back flushes first so the last edit is saved.
    BackHandler { flush(onClose) }
    Column(Modifier.fillMaxSize().padding(top = 12.dp)) {
        EditorHeader(model.docName, onClose) {
            Box {
                IconButton({ mToolsMenu = true }) { Icon(Icons.Outlined.MoreVert, "More options") }
                DropdownMenu(expanded = mToolsMenu, onDismissRequest = { mToolsMenu = false }) {
                    // The chain is page flush, then `model.saveDoc`, then share, so the file that
                    // is shared includes the last edit; if `docFile` is null, nothing is shared.
                    DropdownMenuItem(text = { Text("Share…") }, onClick = {
                        mToolsMenu = false
                        flush { model.saveDoc { model.docFile?.let { actions.share(it) } } }
                    })
                    // Same chain as Share, ending in `saveCopy` on the saved file.
                    DropdownMenuItem(text = { Text("Save a copy to device…") }, onClick = {
                        mToolsMenu = false
                        flush { model.saveDoc { model.docFile?.let { actions.saveCopy(it) } } }
                    })
                    // Only raises the `renaming` flag; the menu has already been closed.
                    DropdownMenuItem(text = { Text("Rename…") }, onClick = {
                        mToolsMenu = false
                        renaming = true
                    })
                }
            }
        }
        // `weight(1f)` gives the editor all of the column's height left over between the header
        // and the toolbar.
        Box(Modifier.weight(1f).fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 12.dp)) {
            // The page asks to leave via docs/exit.
            WebEditor("about:blank", model.isAttached, onToken = model::onToken,
                onDocsReady = { ready = true }, onDocsState = { state = it },
                onExit = {
                    flush { model.editingDoc = false }
                }) { w ->
                webView.value = w
                // The model hooks are set in the creation callback, so they capture this exact
                // WebView; when the model needs a new token, the page's `tokenExpired()` is
                // called.
                model.onNeedDocsToken = { w.evaluateJavascript("tokenExpired()", null) }
                // Shutdown leaves the editor directly, with no flush, unlike the page's docs/exit
                // path.
                model.onShutdown = { model.editingDoc = false }
                // The page is opened at the model URL, or about:blank if there is none, with the
                // bootstrap value appended after `#b=`.
                w.loadUrl((model.url ?: "about:blank") + "#b=" + model.bootstrapping())
            }
        }
        // Text toolbar: inline formats, block types, lists, history and alignment.
        LazyRow(Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)) {
            // The b, i and u flags from the latest docs/state decide whether each inline-format
            // button shows as active.
            item { BarIcon(Icons.Outlined.FormatBold, "Bold", state.b) { js("Ed.cmd('bold')") } }
            item { BarIcon(Icons.Outlined.FormatItalic, "Italic", state.i) { js("Ed.cmd('italic')") } }
            item { BarIcon(Icons.Outlined.FormatUnderlined, "Underline", state.u) { js("Ed.cmd('underline')") } }
            item { VerticalDivider(Modifier.height(24.dp).padding(horizontal = 4.dp)) }
            // Block chips are keyed by tag, and a chip is selected when `state.k` equals its tag.
            // For example, `k == "h2"` highlights only H2.
            items(listOf("p" to "Text", "h1" to "H1", "h2" to "H2", "h3" to "H3"), key = { it.first }) { (tag, label) ->
                FilterChip(
                    selected = state.k == tag,
                    onClick = { js("Ed.block('$tag')") },
                    label = { Text(label) },
                    shape = RoundedCornerShape(tokens.radius),
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = tokens.tint)
                )
            }
            item { VerticalDivider(Modifier.height(24.dp).padding(horizontal = 4.dp)) }
            // The list buttons read the same `state.k` field as the block chips, so when the caret
            // is in a "ul" block, no heading chip is selected.
            item { BarIcon(Icons.Outlined.FormatListBulleted, "Bulleted list", state.k == "ul") { js("Ed.list('ul')") } }
            item { BarIcon(Icons.Outlined.FormatListNumbered, "Numbered list", state.k == "ol") { js("Ed.list('ol')") } }
            item { VerticalDivider(Modifier.height(24.dp).padding(horizontal = 4.dp)) }
            // Undo and redo pass no selected flag, so they never show as active.
            item { BarIcon(Icons.AutoMirrored.Outlined.Undo, "Undo") { js("Ed.cmd('undo')") } }
            item { BarIcon(Icons.AutoMirrored.Outlined.Redo, "Redo") { js("Ed.cmd('redo')") } }
            item { VerticalDivider(Modifier.height(24.dp).padding(horizontal = 4.dp)) }
            // Alignment buttons compare the `state.a` string exactly, so only one of left, center
            // or right can show as active at a time.
            item { BarIcon(Icons.AutoMirrored.Outlined.FormatAlignLeft, "Align left", state.a == "left") { js("Ed.align('left')") } }
            item { BarIcon(Icons.Outlined.FormatAlignCenter, "Align center", state.a == "center") { js("Ed.align('center')") } }
            item { BarIcon(Icons.AutoMirrored.Outlined.FormatAlignRight, "Align right", state.a == "right") { js("Ed.align('right')") } }
        }
    }
}
