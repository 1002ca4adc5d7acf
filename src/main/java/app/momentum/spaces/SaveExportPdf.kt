/*
 * Renders either the sheet or the document, chosen by the flag, into the target PDF file.
 */
package app.momentum.spaces

import java.io.File

internal fun ToolsViewModel.saveExportPdf(fromSheet: Boolean, name: String, target: File) {
    if (fromSheet) OfficePdf.sheet(sheet, name, target) else OfficePdf.document(doc, name, target)
}
