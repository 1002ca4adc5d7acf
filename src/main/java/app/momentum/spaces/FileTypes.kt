/*
 * Classifies a file into a PreviewType and maps types back to MIME strings, extensions and
 * saveable names. detect tries four sources in a fixed order: the extension table, then the exact
 * MIME table, then the MIME family prefix, then byte sniffing of the file head. mime and
 * defaultExt go the other way, from a type to a MIME string or an extension. safeName cleans names
 * for local saving, and sizeLabel delegates to ChatFiles.size.
 */
package app.momentum.spaces

import app.momentum.account.ChatFiles

/**
 * Shared classification & MIME helpers for Spaces file previews.
 */
object FileTypes {

    /**
     * Keys are lowercase and have no dot, which matches what ext returns, so "Report.PDF" looks up
     * "pdf" and gives Pdf.
     */
    private val BY_EXT = mapOf(
        "pdf" to PreviewType.Pdf,
        "docx" to PreviewType.Doc,
        "xlsx" to PreviewType.Sheet,
        "csv" to PreviewType.Csv,
        "png" to PreviewType.Image, "jpg" to PreviewType.Image, "jpeg" to PreviewType.Image,
        "webp" to PreviewType.Image, "gif" to PreviewType.Image, "bmp" to PreviewType.Image,
        "heic" to PreviewType.Image, "heif" to PreviewType.Image,
        "mp4" to PreviewType.Video, "m4v" to PreviewType.Video, "webm" to PreviewType.Video,
        "mkv" to PreviewType.Video, "3gp" to PreviewType.Video, "mov" to PreviewType.Video,
        "mp3" to PreviewType.Audio, "m4a" to PreviewType.Audio, "aac" to PreviewType.Audio,
        "ogg" to PreviewType.Audio, "oga" to PreviewType.Audio, "opus" to PreviewType.Audio,
        "wav" to PreviewType.Audio, "flac" to PreviewType.Audio,
        "txt" to PreviewType.Text, "md" to PreviewType.Text, "log" to PreviewType.Text,
        "json" to PreviewType.Text
    )

    const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    const val XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    /**
     * Keys are bare MIME types; detect strips any parameters first, so "text/plain; charset=utf-8"
     * looks up "text/plain".
     */
    private val BY_MIME = mapOf(
        "application/pdf" to PreviewType.Pdf,
        DOCX_MIME to PreviewType.Doc,
        XLSX_MIME to PreviewType.Sheet,
        "text/csv" to PreviewType.Csv, "text/comma-separated-values" to PreviewType.Csv,
        "application/csv" to PreviewType.Csv,
        "text/plain" to PreviewType.Text, "text/markdown" to PreviewType.Text,
        "application/json" to PreviewType.Text
    )

    /** Lowercased extension without dot ("" if none). */
    fun ext(name: String?): String = (name ?: "").substringAfterLast('/').let {
        // The path is cut at the last slash first, so a dot in a folder name does not count:
        // "v1.2/readme" gives "", and "a.tar.gz" gives "gz".
        if ("." in it) it.substringAfterLast('.').lowercase() else ""
    }

    fun detect(name: String?, mime: String?, head: ByteArray? = null): PreviewType {
        // The extension wins over the MIME type: a name ending ".csv" sent as "text/plain" gives
        // Csv.
        BY_EXT[ext(name)]?.let { return it }
        val m = (mime ?: "").substringBefore(';').trim().lowercase()
        BY_MIME[m]?.let { return it }
        when {
            // Only MIME types missing from BY_MIME reach these prefix checks; for example
            // "image/tiff" gives Image.
            m.startsWith("image/") -> return PreviewType.Image
            m.startsWith("video/") -> return PreviewType.Video
            m.startsWith("audio/") -> return PreviewType.Audio
        }
        // sniff ends in an else branch and never yields null here, so when head is given its
        // result is returned, even if that result is Unknown.
        if (head != null) sniff(head)?.let { return it }
        return PreviewType.Unknown
    }

    /**
     * The length guard makes reads past the end return false instead of throwing. Each character
     * is compared by its code cut to one byte.
     */
    private fun sniffAt(b: ByteArray, i: Int, s: String): Boolean =
        b.size >= i + s.length && s.indices.all { b[i + it] == s[it].code.toByte() }

    /**
     * Reads the byte as unsigned 0..255, and returns -1 past the end so that short inputs never
     * match a byte test.
     */
    private fun sniffU(b: ByteArray, i: Int): Int = if (i < b.size) b[i].toInt() and 0xFF else -1

    /** Best-effort type from a file's first bytes (for when name/MIME are missing or useless). */
    fun sniff(b: ByteArray): PreviewType? = when {
        sniffAt(b, 0, "%PDF-") -> PreviewType.Pdf
        sniffU(b, 0) == 0x89 && sniffAt(b, 1, "PNG") -> PreviewType.Image
        sniffU(b, 0) == 0xFF && sniffU(b, 1) == 0xD8 && sniffU(b, 2) == 0xFF -> PreviewType.Image // JPEG
        sniffAt(b, 0, "GIF8") -> PreviewType.Image
        sniffAt(b, 0, "RIFF") && sniffAt(b, 8, "WEBP") -> PreviewType.Image
        sniffAt(b, 0, "RIFF") && sniffAt(b, 8, "WAVE") -> PreviewType.Audio
        // The brand at offset 8 decides the type: "M4A" or "M4B" gives Audio, and any other brand
        // gives Video.
        sniffAt(b, 4, "ftyp") -> if (sniffAt(b, 8, "M4A") || sniffAt(b, 8, "M4B")) PreviewType.Audio else PreviewType.Video
        sniffU(b, 0) == 0x1A && sniffU(b, 1) == 0x45 && sniffU(b, 2) == 0xDF && sniffU(b, 3) == 0xA3 -> PreviewType.Video // EBML = webm/mkv
        sniffAt(b, 0, "ID3") || (sniffU(b, 0) == 0xFF && (sniffU(b, 1) and 0xE0) == 0xE0) -> PreviewType.Audio // MP3
        sniffAt(b, 0, "OggS") -> PreviewType.Audio
        // A zip with neither a "word/" nor an "xl/" entry name in its head gives Unknown, not
        // Text.
        sniffAt(b, 0, "PK\u0003\u0004") -> zipKind(b) // docx/xlsx are zip containers
        looksLikeText(b) -> PreviewType.Text
        else -> PreviewType.Unknown
    }

    private fun zipKind(b: ByteArray): PreviewType {
        // ISO_8859_1 turns each byte into exactly one char without failing, so binary zip data can
        // be searched as text. At most the first 65,536 bytes are scanned, and "word/" is checked
        // before "xl/".
        val s = String(b, 0, minOf(b.size, 65_536), Charsets.ISO_8859_1)
        return when {
            s.contains("word/") -> PreviewType.Doc
            s.contains("xl/") -> PreviewType.Sheet
            else -> PreviewType.Unknown
        }
    }

    /** True when [b] decodes as UTF-8 and has no NULs in its head (text-ish). */
    private fun looksLikeText(b: ByteArray): Boolean {
        if (b.isEmpty()) return false
        val n = minOf(b.size, 4096)
        for (i in 0 until n) if (b[i].toInt() == 0) return false
        val dec = Charsets.UTF_8.newDecoder()
        // Decoding is retried at lengths n to n-3, so a multi-byte UTF-8 character cut off at the
        // 4096-byte window edge still counts as text. A malformed sequence throws, and runCatching
        // catches it.
        for (trim in 0..3) {
            val len = n - trim
            if (len <= 0) continue
            if (runCatching { dec.reset(); dec.decode(java.nio.ByteBuffer.wrap(b, 0, len)) }.isSuccess) return true
        }
        return false
    }

    fun mime(type: PreviewType, name: String?, given: String? = null): String {
        var given = (given ?: "").substringBefore(';').trim().lowercase()
        // Any usable given type is returned unchanged, even if it disagrees with type.
        if (given.isNotEmpty() && given != "application/octet-stream" && '/' in given) return given
        return when (type) {
            PreviewType.Pdf -> "application/pdf"
            PreviewType.Doc -> DOCX_MIME
            PreviewType.Sheet -> XLSX_MIME
            PreviewType.Csv -> "text/csv"
            PreviewType.Text -> "text/plain"
            // Extensions not listed here fall back to JPEG, so "x.bmp" gives "image/jpeg".
            PreviewType.Image -> when (ext(name)) {
                "png" -> "image/png"; "webp" -> "image/webp"; "gif" -> "image/gif"
                "heic", "heif" -> "image/heif"; else -> "image/jpeg"
            }
            PreviewType.Video -> when (ext(name)) {
                "webm" -> "video/webm"; "mkv" -> "video/x-matroska"; "3gp" -> "video/3gpp"
                "mov" -> "video/quicktime"; else -> "video/mp4"
            }
            // "m4a", "aac" and a missing extension all give "audio/mp4".
            PreviewType.Audio -> when (ext(name)) {
                "mp3" -> "audio/mpeg"; "wav" -> "audio/wav"; "ogg", "oga", "opus" -> "audio/ogg"
                "flac" -> "audio/flac"; else -> "audio/mp4"
            }
            PreviewType.Unknown -> "application/octet-stream"
        }
    }

    fun defaultExt(type: PreviewType): String = when (type) {
        PreviewType.Pdf -> "pdf"; PreviewType.Doc -> "docx"; PreviewType.Sheet -> "xlsx"
        PreviewType.Csv -> "csv"; PreviewType.Text -> "txt"; PreviewType.Image -> "jpg"
        PreviewType.Video -> "mp4"; PreviewType.Audio -> "m4a"; PreviewType.Unknown -> "bin"
    }

    /**
     * A sane filename for saving a cached file locally: keep ALL sent characters (only structural /
     * filesystem-unsafe characters are replaced), trim length but preserve the extension, and never
     * return blank.
     */
    fun safeName(name: String?, fallback: String = "File"): String {
        // Directory parts are cut at both kinds of slash. Reserved and control characters become
        // spaces, runs of whitespace are collapsed, and leading dots are removed. For example,
        // "../a:b.txt" becomes "a b.txt".
        val base = (name ?: "").substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), " ").replace(Regex("\\s+"), " ").trim().trimStart('.')
        if (base.isBlank()) return fallback
        if (base.length <= 120) return base
        val e = ext(base).take(10)
        // The extension is capped at 10 characters. A 150-character name ending in "pdf" keeps 116
        // characters plus ".pdf", 120 in all.
        return if (e.isEmpty()) base.take(120) else base.take(119 - e.length).trimEnd() + "." + e
    }

    fun sizeLabel(n: Long): String = ChatFiles.size(n)
}
