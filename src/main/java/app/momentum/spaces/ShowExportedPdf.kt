/*
 * Records the current screen in returnTo, then opens the given PDF.
 */
package app.momentum.spaces

import java.io.File

internal fun ToolsViewModel.showExportedPdf(target: File) {
    returnTo = screen; showPdf(target)
}
