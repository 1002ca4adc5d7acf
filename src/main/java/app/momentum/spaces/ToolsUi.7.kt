package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr
import java.io.File

/**
 * Extension on LazyItemScope, so it is called from inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.studentToolsSection(
    tokens: MomentumTokens,
    model: ToolsViewModel,
) {
    Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Marked as a heading so screen readers can jump between sections.
        Text(tr("Student tools"), Modifier.semantics { heading() }, color = tokens.text, style = MaterialTheme.typography.titleMedium)
        Text(
            tr("Free, with no ads and no sign-in. Everything runs on this phone."),
            color = tokens.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Two tiles per row; a lone last tile keeps half the width.
        StudentTools.CARDS.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Every tile takes weight 1f, so the tiles in a row split its width equally.
                row.forEach { tool ->
                    Tile(studentIcon(tool.route), tool.title, tool.subtitle, Modifier.weight(1f)) { model.openWeb(tool.route) }
                }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
internal fun LazyItemScope.recentFilesHeader(tokens: MomentumTokens) {
    // Top padding separates this from the tools above; the heading mark aids screen-reader
    // navigation.
    Text(
        tr("Recent files"),
        Modifier.padding(top = 16.dp, bottom = 2.dp).semantics { heading() },
        color = tokens.text,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
internal fun LazyItemScope.emptyRecentFiles(tokens: MomentumTokens) {
    Text(tr("Files you make or open show here."), color = tokens.muted, style = MaterialTheme.typography.bodyMedium)
}

private fun ToolsViewModel.ToolFile.fileName(): String = file.name

/**
 * Nulls the file held for deletion; a null value means no delete is pending.
 */
private fun MutableState<File?>.dismissDelete() { value = null }

@Composable
private fun deleteDialogText(file: File) {
    Text(tr("Delete {0}?", file.name))
}

@Composable
private fun deleteConfirmButton(
    tokens: MomentumTokens,
    model: ToolsViewModel,
    file: File,
    selectedFile: MutableState<File?>,
) {
    // Deletes first, then clears the held file, so the dialog's file is still set while the delete
    // call runs.
    TextButton(
        onClick = {
            model.delete(file)
            selectedFile.dismissDelete()
        },
    ) { deleteButtonContent(tokens) }
}
