package app.momentum.spaces

import java.io.File

/** Where a preview gets its bytes. */
sealed interface PreviewSource {
    /**
     * Declared here so every variant carries it and callers can read it without matching the
     * subtype. Null means unset; every variant defaults it to null except Loaded, which must pass
     * it.
     */
    val from: String?
    /** Bytes produced on demand by `load`. */
    class Loaded(val key: String, val name: String, val mime: String?, override val from: String?, val load: suspend () -> ByteArray) : PreviewSource
    /** A remote URL to fetch. */
    data class Remote(val url: String, val name: String? = null, val mime: String? = null, override val from: String? = null) : PreviewSource
    /** A file on local storage. */
    data class Local(val file: File, val name: String? = null, val mime: String? = null, override val from: String? = null, val toolsFile: Boolean = false) : PreviewSource
    /** A link. */
    data class Link(val url: String, val title: String? = null, override val from: String? = null) : PreviewSource
    /** An error to show in place of a preview. */
    data class Problem(val name: String, val message: String, override val from: String? = null) : PreviewSource
}
