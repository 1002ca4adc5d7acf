package app.momentum.spaces

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import java.io.File

/**
 * Assigning value notifies Compose, so composables that read this state recompose on their next
 * frame.
 */
internal fun pdfViewerToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun renameDialogSetText(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun rememberFileActionsSetFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

internal fun toolsHomeSetFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

private fun docEditorSetWebView(state: MutableState<WebView?>, value: WebView?) {
    state.value = value
}

private fun docEditorSetEdState(state: MutableState<EdState>, value: EdState) {
    state.value = value
}

private fun sheetEditorSetText(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

/**
 * Reading value inside composition subscribes the caller, so later changes to the count recompose
 * it.
 */
private fun sheetGridCount(state: State<Int>): Int {
    return state.value
}
