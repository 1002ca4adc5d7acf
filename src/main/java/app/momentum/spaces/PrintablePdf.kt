/*
 * Asks the model to produce a printable file from the given file, preview type and name.
 */
package app.momentum.spaces

import java.io.File

// Extracted from `print`: printable pdf.
private class PrintablePdf(
    private val model: FilePreviewViewModel,
    private val f: File,
    private val t: PreviewType,
    private val n: String,
) {
    suspend operator fun invoke(): File {
        return model.printable(f, t, n)
    }
}
