/*
 * Writes the open sheet or document to a new PDF file and then displays it.
 */
package app.momentum.spaces

import app.momentum.design.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ToolsViewModel.exportPdf(fromSheet: Boolean) {
    val name = if (fromSheet) sheetName else docName
    val file = unique(name, ToolsViewModel.Kind.Pdf.ext, null)
    // Rendering runs on the default dispatcher, and the notice and PDF view are set only after it
    // finishes.
    withContext(Dispatchers.Default) { saveExportPdf(fromSheet, name, file) }
    notice = tr("Saved as {0}", file.name)
    withContext(Dispatchers.Main) { showExportedPdf(file) }
}
