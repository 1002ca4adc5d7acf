package app.momentum.spaces

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewFeature
import app.momentum.design.Momentum
import app.momentum.design.tr
import org.json.JSONObject

/** Document editor screen: a toolbar, a formatting row and the web-based editor,
 *  plus its rename and unsaved-changes dialogs. */
@Composable
private fun DocEditor(model: ToolsViewModel) {
    val t = Momentum.tokens
    val context = LocalContext.current
    val actions = rememberFileActions(model)
    val web = remember { mutableStateOf<WebView?>(null) }
    val ready = remember { mutableStateOf(false) }
    val editor = remember { mutableStateOf(EdState()) }
    val renaming = remember { mutableStateOf(false) }
    val leaving = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf(false) }
    // Checked once; without web message support the editor view is never created and only the
    // update notice is shown.
    val supported = remember { WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) }

    // Intercept back presses while the editor is open.
    BackHandler { backPressed(model, leaving, web, ready) }

    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Shows the name, with " •" appended while there are unsaved changes, e.g. "Notes •".
        val status = model.docName + if (model.docDirty) " •" else ""
        ToolsBar(status, { docEditorLeave(model, leaving, web, ready) }, "Back to Tools",
            { renaming.value = true }) {
            editorContent(model, web, ready, t, pending, actions, renaming)
        }
        LazyRow(
            Modifier.fillMaxWidth().background(t.surface),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { toolsRow(editor, web, t, this) }
        HorizontalDivider(thickness = 1.dp, color = t.border.copy(alpha = 0.2f))

        if (!supported) {
            Text(
                tr("Update Android System WebView to write documents here."),
                color = t.muted,
                modifier = Modifier.padding(16.dp),
            )
        } else {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { createWebView(t, ready, editor, model, web, it) },
                onRelease = { releaseWebView(web, ready, it) },
            )
        }
    }

    val placeholder = tr("Start writing…")
    val isReady = ready.value
    // Push the Momentum palette into the editor once it is ready and
    // whenever dark mode changes.
    val themeKey = t.isDark
    // Keyed only on the dark flag, so palette changes that leave isDark the same are not sent
    // again.
    LaunchedEffect(isReady, themeKey) {
        // The effect also runs on first composition while the editor is not ready; it does nothing
        // then and runs again once ready flips to true, because ready is one of its keys.
        if (!ready.value) return@LaunchedEffect
        // Alpha is masked off and the value padded to six hex digits, so an opaque 0xFF1A2B3C
        // becomes "#1A2B3C" and a dark blue 0xFF000080 becomes "#000080".
        fun hex(c: Color) = String.format("#%06X", c.toArgb() and 0xFFFFFF)
        val theme = JSONObject()
            .put("bg", hex(t.bg)).put("text", hex(t.text)).put("muted", hex(t.muted))
            .put("sel", hex(t.selected)).put("dark", t.isDark)
            .put("placeholder", placeholder).put("label", tr("Document"))
        docEditorJs(web, "Ed.theme($theme)")
    }

    // Push the document into the editor when it is ready or a new load is
    // requested, keeping the dirty flag it had before the injected change.
    val isReady2 = ready.value
    val loadKey = model.docLoad
    // A change to docLoad reloads the current document even when the editor was already ready.
    LaunchedEffect(isReady2, loadKey) {
        if (!ready.value) return@LaunchedEffect
        val wasDirty = model.docDirty
        // JSONObject.quote turns the HTML into a quoted, escaped JavaScript string literal, so
        // quotes, backslashes and newlines in the document cannot break the script.
        docEditorJs(web, "Ed.load(${JSONObject.quote(model.doc.toHtml())})")
        model.docDirty = wasDirty
    }

    if (renaming.value) {
        RenameDialog(model.docName) { name -> renameDoc(renaming, model, name) }
    }
    if (leaving.value) {
        UnsavedDialog(model.docName,
            { saveUnsaved(model, leaving) },
            { discardUnsaved(model, leaving) },
            { cancelUnsaved(leaving) },
        )
    }
}
