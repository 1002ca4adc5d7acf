/*
 * Makes a loaded document current and unmodified, then switches to the document screen.
 */
package app.momentum.spaces

import java.io.File

internal fun ToolsViewModel.applyOpenedDoc(d: DocModel, f: File) {
    doc = d; docFile = f; docName = f.nameWithoutExtension; docDirty = false
    docLoad++; screen = "doc"
}
