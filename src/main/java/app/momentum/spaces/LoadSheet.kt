package app.momentum.spaces

import java.io.File

// Parses a spreadsheet file from disk: CSV as text, XLSX through a file input stream.
internal fun loadSheet(type: PreviewType, file: File): Result<Sheet> =
    runCatching {
        // Any type other than Csv is parsed as XLSX; use closes the stream even when parsing
        // throws.
        if (type == PreviewType.Csv) Csv.read(file.readText())
        else file.inputStream().use { Xlsx.read(it) }
    }
