package app.momentum.spaces

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FolderZip
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import app.momentum.account.ChatFiles
import app.momentum.design.Momentum
import app.momentum.design.tr
import app.momentum.spaces.ToolsViewModel.Kind

/** Bottom-row toggle icon: muted when off, highlighted when [highlight] is set. */
@Composable
private fun BarIcon(
    on: Boolean,
    highlight: Boolean,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector,
) {
    val t = Momentum.tokens
    IconButton(
        onClick = onClick,
        modifier = modifier.semantics { stateDescription = if (on) "On" else "Off" },
    ) {
        Icon(
            imageVector = icon,
            contentDescription = tr(description),
            modifier = Modifier.size(22.dp),
            tint = when {
                // Order matters: an off icon stays muted even when highlight is set.
                !on -> t.muted.copy(alpha = 0.5f)
                highlight -> t.selected
                else -> t.text
            },
        )
    }
}

/**
 * Exhaustive over Kind, so adding a Kind fails to compile until it gets a label here and an icon
 * below; the three image kinds share one label.
 */
private fun kindLabel(k: Kind): String = when (k) {
    Kind.Doc -> "Word document"
    Kind.Sheet -> "Excel spreadsheet"
    Kind.Csv -> "CSV spreadsheet"
    Kind.Pdf -> "PDF"
    Kind.Png, Kind.Jpg, Kind.Webp -> "Picture"
    Kind.Zip -> "ZIP of files"
    Kind.Json -> "Student tools backup"
    Kind.Md -> "Notes (Markdown)"
}

/**
 * Sheet and Csv share the grid icon, though their labels differ.
 */
private fun kindIcon(k: Kind): ImageVector = when (k) {
    Kind.Doc -> Icons.Outlined.Description
    Kind.Sheet, Kind.Csv -> Icons.Outlined.GridOn
    Kind.Pdf -> Icons.Outlined.PictureAsPdf
    Kind.Png, Kind.Jpg, Kind.Webp -> Icons.Outlined.Image
    Kind.Zip -> Icons.Outlined.FolderZip
    Kind.Json -> Icons.Outlined.Backup
    Kind.Md -> Icons.AutoMirrored.Outlined.Notes
}

/**
 * Sizes are formatted by ChatFiles.size, so this file keeps no formatting of its own.
 */
private fun sizeLabel(n: Long): String = ChatFiles.size(n)

@Composable
private fun RenameDialog(
    current: String,
    onDone: (String?) -> Unit,
) {
    val t = Momentum.tokens
    // The whole name starts selected, so typing replaces it rather than appending to it.
    var value by remember { mutableStateOf(TextFieldValue(current, TextRange(0, current.length))) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, this runs once when the dialog enters composition, so the field takes focus
    // without a tap.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Outside taps, back and Cancel all report null, which the caller reads as "no rename"; only a
    // confirm passes the typed text.
    AlertDialog(
        onDismissRequest = { onDone(null) },
        confirmButton = {
            TextButton(
                onClick = { onDone(value.text) },
                enabled = ToolsViewModel.clean(value.text) != null,
            ) { Text(tr("Rename"), color = t.selected) }
        },
        dismissButton = { TextButton(onClick = { onDone(null) }) { Text(tr("Cancel"), color = t.muted) } },
        title = { Text(tr("Rename file")) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it.copy(text = it.text.take(80)) },
                singleLine = true,
                label = { Text(tr("Name")) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onDone(value.text) }),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = t.selected),
                modifier = Modifier.focusRequester(focus),
            )
        },
        containerColor = t.surface,
    )
}
