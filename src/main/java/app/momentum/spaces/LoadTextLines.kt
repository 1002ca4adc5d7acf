package app.momentum.spaces

import java.io.File

// Reads text up to 512 KiB and splits it into display lines (CRLF
// normalised), reporting whether the file was truncated.
private fun loadTextLines(file: File): Pair<List<String>, Boolean> {
    // 524288 bytes = 512 × 1024, i.e. 512 KiB.
    val (text, truncated) = FilePreviewViewModel.readText(file, 524288)
    // A trailing newline yields a final empty line.
    return text.replace("\r\n", "\n").split('\n') to truncated
}
