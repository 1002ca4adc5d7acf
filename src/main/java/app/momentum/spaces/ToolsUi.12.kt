package app.momentum.spaces

import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.SaveAs
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.momentum.design.Geometry
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import kotlin.jvm.functions.Function0
import org.json.JSONTokener

private fun editorView(webView: MutableState<android.webkit.WebView?>): android.webkit.WebView? = webView.value

private fun isEditorLoaded(loaded: MutableState<Boolean>): Boolean = loaded.value

private fun setEditorLoaded(loaded: MutableState<Boolean>, value: Boolean) { loaded.value = value }

private fun editorState(edState: MutableState<EdState>): EdState = edState.value

private fun isPendingSave(pendingSave: MutableState<Boolean>): Boolean = pendingSave.value

private fun setPendingSave(pendingSave: MutableState<Boolean>, value: Boolean) { pendingSave.value = value }

private fun isLeaveShown(leaveShown: MutableState<Boolean>): Boolean = leaveShown.value

private fun setLeaveShown(leaveShown: MutableState<Boolean>, value: Boolean) { leaveShown.value = value }

private fun isMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean = menuExpanded.value

private fun setMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) { menuExpanded.value = value }

/** Pull the current editor content back into the model and run [done]: Ed.get() on the
 *  loaded WebView, decode the JSON string result and fold it via docFromEditor. Without a
 *  loaded WebView [done] runs directly; a parse failure or blank content still runs [done]. */
private fun docEditorFlush(webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>, model: ToolsViewModel, done: Function0<Unit>): Unit {
    val view = editorView(webView)
    // With no WebView, or before the page has loaded, done runs synchronously. Otherwise it runs
    // later, inside the evaluateJavascript callback.
    if (view == null || !isEditorLoaded(loaded)) done.invoke()
    else view.evaluateJavascript("window.Ed ? Ed.get() : ''") { result -> docEditorFlushDone(model, done, result) }
}

/** evaluateJavascript callback for Ed.get(): the result is a JSON-encoded String,
 *  decoded by JSONTokener. */
private fun docEditorFlushDone(model: ToolsViewModel, done: Function0<Unit>, result: String?): Unit {
    // evaluateJavascript hands back the script's value JSON-encoded, so a string arrives quoted
    // and escaped. JSONTokener unwraps it, and any parse error becomes null rather than escaping
    // the callback.
    val parsed = try { JSONTokener(result).nextValue() } catch (e: Throwable) { null }
    val content = parsed as? String
    // A JSON null or a non-string value fails the cast. An empty or blank result, including the ''
    // returned when window.Ed is absent, is skipped so the model keeps its previous content. done
    // still runs either way.
    if (!content.isNullOrBlank()) model.docFromEditor(content, false)
    done.invoke()
}

/** evaluateJavascript, guarded: a no-op while no WebView is attached. */
private fun docEditorJs(webView: MutableState<android.webkit.WebView?>, script: String): Unit {
    val view = editorView(webView)
    // The script's result is discarded, since no callback is given.
    if (view != null) view.evaluateJavascript(script, null)
}

/** Leaving the editor: a dirty document raises the leave guard, otherwise the
 *  screen returns home and the list is refreshed. */
private fun docEditorLeave(model: ToolsViewModel, leaveShown: MutableState<Boolean>, webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>): Unit = docEditorFlush(webView, loaded, model) { docEditorLeaveDone(model, leaveShown) }

private fun docEditorLeaveDone(model: ToolsViewModel, leaveShown: MutableState<Boolean>): Unit {
    // docDirty is read only after the flush, so edits still sitting in the editor count toward
    // raising the leave guard.
    if (model.docDirty) setLeaveShown(leaveShown, true) else { model.setScreen("home"); model.refresh() }
    return Unit
}

private fun docEditorBack(model: ToolsViewModel, leaveShown: MutableState<Boolean>, webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>): Unit {
    docEditorLeave(model, leaveShown, webView, loaded)
    return Unit
}

private fun docEditorRequestPendingSave(pendingSave: MutableState<Boolean>): Unit {
    setPendingSave(pendingSave, true)
    return Unit
}

/** Header actions of the document editor: a Save button and the overflow menu. */
@Composable
private fun DocEditorHeaderActions(
    model: ToolsViewModel,
    webView: MutableState<android.webkit.WebView?>,
    loaded: MutableState<Boolean>,
    tokens: MomentumTokens,
    menuExpanded: MutableState<Boolean>,
    actions: FileActions,
    pendingSave: MutableState<Boolean>,
) {
    // Save flushes the editor first, so saveDoc writes the content currently in the WebView.
    IconButton(onClick = { docEditorSaveClick(model, webView, loaded) }, modifier = Modifier.size(Geometry.touch)) {
        Icon(imageVector = Icons.Outlined.Save, contentDescription = tr("Save"), tint = tokens.text)
    }
    Box {
        IconButton(onClick = { setMenuExpanded(menuExpanded, true) }, modifier = Modifier.size(Geometry.touch)) {
            RoleIcon("more", tr("More"), tint = tokens.text)
        }
        DropdownMenu(expanded = isMenuExpanded(menuExpanded), onDismissRequest = { setMenuExpanded(menuExpanded, false) }) {
            DropdownMenuItem(
                text = { Text(tr("Export PDF")) },
                onClick = { docEditorExportPdfItem(menuExpanded, model, webView, loaded) },
                leadingIcon = { Icon(Icons.Outlined.PictureAsPdf, contentDescription = null) },
            )
            DropdownMenuItem(
                text = { Text(tr("Share")) },
                onClick = { docEditorSaveMenuItem(menuExpanded, model, actions, webView, loaded) },
                leadingIcon = { Icon(Icons.Outlined.Share, contentDescription = null) },
            )
            DropdownMenuItem(
                text = { Text(tr("Save as")) },
                onClick = { docEditorSaveAsItem(menuExpanded, model, actions, webView, loaded) },
                leadingIcon = { Icon(Icons.Outlined.SaveAs, contentDescription = null) },
            )
            // Download only sets the pending-save flag and closes the menu. Nothing is flushed or
            // saved here.
            DropdownMenuItem(text = { Text(tr("Download")) }, onClick = { docEditorMenuSaveDismiss(menuExpanded, pendingSave) }, leadingIcon = { Icon(Icons.Outlined.Download, contentDescription = null) })
        }
    }
}

/** Save runs docEditorFlush then saveDoc(). */
private fun docEditorSaveClick(model: ToolsViewModel, webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>): Unit = docEditorFlush(webView, loaded, model) { docEditorSaveDone(model) }

private fun docEditorSaveDone(model: ToolsViewModel): Unit { model.saveDoc(); return Unit }

private fun docEditorExportPdfItem(menuExpanded: MutableState<Boolean>, model: ToolsViewModel, webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>): Unit {
    // The menu closes immediately, because the flush may finish asynchronously.
    setMenuExpanded(menuExpanded, false)
    // The PDF is exported only after the flush, so it reflects what is currently shown in the
    // editor.
    docEditorFlush(webView, loaded, model) { model.exportPdf(false) }
    return Unit
}

private fun docEditorSaveMenuItem(menuExpanded: MutableState<Boolean>, model: ToolsViewModel, actions: FileActions, webView: MutableState<android.webkit.WebView?>, loaded: MutableState<Boolean>): Unit {
    setMenuExpanded(menuExpanded, false)
    // The menu is already closed and the editor content is folded in before saveDoc runs.
    // docEditorSaveMenuSaved is handed to saveDoc as its continuation.
    docEditorFlush(webView, loaded, model) { model.saveDoc { docEditorSaveMenuSaved(model, actions) } }
    return Unit
}
