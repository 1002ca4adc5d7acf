/*
 * Makes a loaded sheet current and unmodified, resets the selection to row 0 and column 0, then
 * shows the sheet screen.
 */
package app.momentum.spaces

import java.io.File

internal fun ToolsViewModel.applyOpenedSheet(s: Sheet, f: File) {
    sheet = s; sheetFile = f; sheetName = f.nameWithoutExtension; sheetDirty = false
    selRow = 0; selCol = 0; sheetVersion++; screen = "sheet"
}
