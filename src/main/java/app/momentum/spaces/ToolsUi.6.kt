package app.momentum.spaces

import android.net.Uri
import android.content.ActivityNotFoundException
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.GridOn
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

// MIME types offered by the general "Open a file" picker.
private val OPEN_TYPES = arrayOf(
    "application/pdf", ToolsViewModel.Kind.Doc.mime, ToolsViewModel.Kind.Sheet.mime, "text/csv", "text/comma-separated-values",
    "text/plain", "application/msword", "application/vnd.ms-excel", "application/octet-stream",
    "application/zip",
)

@Composable fun toolsHomeIntro(tk: MomentumTokens) {
    Text(tr("Write documents, work out marks in spreadsheets and read PDFs. Works without internet; your files stay on this phone."),
        color = tk.muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(bottom = 8.dp))
}

@Composable fun toolsHomeActions(m: ToolsViewModel, openPicker: ManagedActivityResultLauncher<Array<String>, Uri?>, openPda: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each tile takes weight 1f, giving both the same width. Top alignment keeps them level
        // when their subtitles wrap to different heights.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Tile(Icons.Outlined.Description, "New document", "Word (.docx)", Modifier.weight(1f)) { m.newDoc() }
            Tile(Icons.Outlined.GridOn, "New spreadsheet", "Excel (.xlsx)", Modifier.weight(1f)) { m.newSheet() }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Tile(Icons.Outlined.FolderOpen, "Open a file", ".docx .xlsx .csv .txt", Modifier.weight(1f)) {
                try {
                    // launch throws ActivityNotFoundException when no app can handle the document
                    // picker; catching it shows a message instead of crashing. Files labelled only
                    // as zip or octet-stream are still offered, since .docx and .xlsx files are
                    // ZIP archives.
                    openPicker.launch(OPEN_TYPES)
                } catch (e: ActivityNotFoundException) {
                    m.setError(tr("This phone has no file picker."))
                }
            }
            Tile(Icons.Outlined.PictureAsPdf, "Open a PDF", "Read, zoom, share", Modifier.weight(1f)) {
                try {
                    // This launcher only offers PDFs, so the result always goes to the PDF reader
                    // rather than the general opener.
                    openPda.launch(arrayOf("application/pdf"))
                } catch (e: ActivityNotFoundException) {
                    m.setError(tr("This phone has no file picker."))
                }
            }
        }
    }
}
