package app.momentum.spaces

import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the picked sheet as CSV or Excel, then hands it to the apply step
 *  on Main. */
internal suspend fun ToolsViewModel.openFileWork(f: File) {
    // Kind.of may return null; anything not Csv, including an unknown kind, is read as Excel.
    val sheet = when (ToolsViewModel.Kind.of(f.name)) {
        ToolsViewModel.Kind.Csv -> Csv.read(f.readText())
        else -> FileInputStream(f).use(Xlsx::read)
    }
    // The sheet is read on the calling context; only the apply step switches to Main.
    withContext(Dispatchers.Main) { applyOpenedSheet(sheet, f) }
}
