package app.momentum.spaces

import app.momentum.design.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the sheet as CSV or Excel, updates the view model's file state and
 *  notice, then runs [then] on Main. */
internal suspend fun ToolsViewModel.saveSheetWork(asCsv: Boolean?, then: () -> Unit) {
    // A null asCsv keeps the current file's format; with no file yet, it saves as Excel.
    val csv = asCsv ?: (sheetFile?.extension?.lowercase() == "csv")
    val kind = if (csv) ToolsViewModel.Kind.Csv else ToolsViewModel.Kind.Sheet
    // Same name + same format keeps its file (no duplicate); a new format or
    // a renamed sheet writes a fresh one.
    val keep = sheetFile?.takeIf {
        it.nameWithoutExtension == sheetName && it.extension.equals(kind.ext, ignoreCase = true)
    }
    val target = keep ?: unique(sheetName, kind.ext, sheetFile)
    // Excel caps sheet names at 31 characters, hence the take(31).
    val data = if (csv) Csv.write(sheet).toByteArray()
    else { sheet.name = sheetName.take(31); Xlsx.write(sheet) }
    write(target, data)
    val previous = sheetFile
    // The old file is deleted only after the new write, and only when it shares this format; a
    // file in the other format is kept.
    if (previous != null && previous != target
        && previous.extension.equals(kind.ext, true)) previous.delete()
    sheetFile = target
    sheetDirty = false
    // A CSV carries the results but not the formulas behind them.
    val formulas = csv && sheet.cells.values.any { it.startsWith("=") && it.length > 1 }
    notice = if (formulas)
        tr("Saved as {0}. CSV keeps the results, not the formulas; save as Excel (.xlsx) to keep them.", target.name)
    else tr("Saved as {0}", target.name)
    withContext(Dispatchers.Main) { saveSheetThenWork(then) }
}
