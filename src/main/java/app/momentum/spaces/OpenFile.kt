package app.momentum.spaces

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a .docx file and opens it in the document editor. */
internal suspend fun ToolsViewModel.openFile(f: File) {
    // The stream closes even if Docx.read throws; parsing runs on the caller's dispatcher.
    val d = f.inputStream().use { Docx.read(it) }
    withContext(Dispatchers.Main) { applyOpenedDoc(d, f) }
}
