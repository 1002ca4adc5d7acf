/*
 * Checks and labels chat attachments. An extension-to-kind table decides which files are accepted,
 * and a MIME table adds an extension when a name lacks a known one. The size limit depends only on
 * whether the kind is video. cleanName builds the display name, problem checks kind, emptiness and
 * size in that order against limitFor, and size formats byte counts. Nothing here holds mutable
 * state.
 */
package app.momentum.account

import java.util.Locale

/**
 * Chat file attachments (paper clip): the allowed types, their kind labels, the
 * size limits, the readable size, and the one-line reason a file is rejected.
 */
object ChatFiles {

    /**
     * Binary megabyte, 1024 × 1024, so the 25 MB document limit is 26,214,400 bytes, and size()
     * uses the same unit.
     */
    const val MB = 1_048_576L
    const val DOCUMENT_LIMIT = 25 * MB
    const val VIDEO_LIMIT = 100 * MB

    /**
     * Keys are lowercase extensions; a name whose extension is missing here has no kind, so
     * problem rejects it.
     */
    private val KIND = mapOf(
        "pdf" to "pdf", "docx" to "word", "xlsx" to "excel", "pptx" to "powerpoint", "csv" to "csv",
        "jpg" to "image", "jpeg" to "image", "png" to "image", "webp" to "image", "gif" to "image",
        "mp4" to "video", "m4v" to "video",
        "mp3" to "audio", "m4a" to "audio", "aac" to "audio", "ogg" to "audio", "opus" to "audio", "wav" to "audio", "amr" to "audio",
    )

    /** MIME types passed to the system picker. */
    val PICKER_TYPES = arrayOf(
        "application/pdf",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "text/csv", "text/comma-separated-values",
        "image/*", "video/mp4", "audio/*",
    )

    /**
     * Text after the last dot, lowercased, so "Report.PDF" gives "pdf"; a name with no dot gives
     * an empty extension.
     */
    fun extension(name: String): String = name.substringAfterLast('.', "").lowercase()

    fun kindOf(name: String): String? = KIND[extension(name)]

    /**
     * Used by cleanName to append an extension when the name's own is unrecognized; the MIME is
     * lowercased before lookup.
     */
    private val BY_MIME = mapOf(
        "application/pdf" to "pdf", "text/csv" to "csv", "text/comma-separated-values" to "csv",
        "image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp", "image/gif" to "gif",
        "video/mp4" to "mp4", "audio/mpeg" to "mp3", "audio/mp4" to "m4a", "audio/aac" to "aac",
        "audio/ogg" to "ogg", "audio/wav" to "wav", "audio/x-wav" to "wav", "audio/amr" to "amr",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" to "pptx",
    )

    /** The file name shown in the bubble: no path separators, control or bidi-override characters. */
    fun cleanName(raw: String?, mime: String?): String {
        // Strips slashes, backslashes, control characters and bidi embedding and isolate marks,
        // then trims and drops leading dots, so ".profile" becomes "profile".
        var name = (raw ?: "").replace(Regex("[\\\\/\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069]"), "")
            .trim().trimStart('.')
        if (name.isEmpty()) name = "File"
        // For example, "scan" with MIME "image/PNG" becomes "scan.png"; an unknown or null MIME
        // leaves the name as it is.
        if (kindOf(name) == null) BY_MIME[mime?.lowercase()]?.let { name += ".$it" }
        if (name.length > 120) {
            // A known extension has at most 4 letters; capping at 5 keeps an unknown one unknown.
            val ext = extension(name).take(5)
            // Keeps at most 120 characters. A 200-character "x…x.pdf" keeps 116 characters plus
            // ".pdf".
            return name.take(119 - ext.length).trimEnd() + "." + ext
        }
        return name
    }

    fun limitFor(name: String) = if (kindOf(name) == "video") VIDEO_LIMIT else DOCUMENT_LIMIT

    fun problem(name: String, bytes: Long): String? = when {
        kindOf(name) == null -> "This file type isn't supported. Send a PDF, Word, Excel, PowerPoint, CSV, photo, MP4 video or audio file."
        // Checked after the type, so an empty unsupported file gets the type message.
        bytes <= 0 -> "This file is empty."
        bytes > limitFor(name) ->
            if (kindOf(name) == "video") "Videos can be up to 100 MB." else "Files can be up to 25 MB."
        else -> null
    }

    fun size(bytes: Long): String = when {
        // Locale.ENGLISH fixes a dot as the decimal separator; 1,572,864 bytes prints "1.5 MB".
        bytes >= MB -> String.format(Locale.ENGLISH, "%.1f MB", bytes / MB.toDouble())
        // Rounds to whole kilobytes: 1536 bytes is 1.5, which rounds to "2 KB".
        bytes >= 1024 -> "${Math.round(bytes / 1024.0)} KB"
        else -> "$bytes B"
    }
}
