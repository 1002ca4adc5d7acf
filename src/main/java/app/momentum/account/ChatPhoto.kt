package app.momentum.account

import android.util.Base64

/**
 * Chat photo attachments, carried as `data:image/...;base64,` URIs.
 */
object ChatPhoto {
    /**
     * The ^ anchor makes containsMatchIn match only at the start. GIF is not accepted.
     */
    private val PREFIX = Regex("^data:image/(png|jpeg|webp);base64,")

    /** A PNG, JPEG or WebP `data:` URI below the size cap. */
    fun valid(uri: String): Boolean =
        PREFIX.containsMatchIn(uri) && uri.length < 2_800_000

    /** Raw bytes behind a `data:image/...;base64,` URI, or null if it isn't one. */
    fun bytes(uri: String): ByteArray? {
        // URIs of 2,800,000 characters or more are refused before decoding.
        if (!valid(uri)) return null
        return try {
            Base64.decode(uri.substringAfter(","), Base64.DEFAULT)
        } catch (_: Throwable) {
            // Malformed base64 throws, which is reported as null rather than a crash.
            null
        }
    }

    /** Encode JPEG bytes as a chat photo `data:` URI. */
    fun jpeg(bytes: ByteArray): String {
        // NO_WRAP keeps line breaks out of the URI.
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
