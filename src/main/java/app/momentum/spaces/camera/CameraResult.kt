package app.momentum.spaces.camera

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider
import androidx.core.net.toUri

import app.momentum.account.PhotoEdits

import java.io.File

/**
 * The result of a camera session: the captured media plus its optional edits, derived
 * outputs and origin.
 */
data class CameraResult(
    /** The captured media. */
    val uri: Uri,
    val mime: String,
    val isVideo: Boolean = mime.startsWith("video/"),
    /** Recorded duration; 0 when unknown. */
    val durationMs: Long = 0L,
    /** Pixel size of [uri]; 0 when unknown. */
    val width: Int = 0,
    val height: Int = 0,
    /** Whether the capture was recorded in HDR. */
    val hdr: Boolean = false,
    /** The PhotoEdits JSON for the [uri] source. */
    val editsJson: String? = null,
    /** The edited rendition; [best] falls back to [uri] when this is null. */
    val editedUri: Uri? = null,
    val text: String? = null,
    val pdfUri: Uri? = null,
    val rawUri: Uri? = null,
    /** Where the capture originated; defaults to "camera". */
    val source: String = "camera",
) {
    val best: Uri get() = editedUri ?: uri

    /** [editsJson] parsed, or null if it is absent or can't be parsed. */
    val edits: PhotoEdits?
        get() = editsJson?.let { runCatching { PhotoEdits.parse(it) }.getOrNull() }

    /** Serialise into intent extras; read back by [from]. */
    fun toIntent(): Intent = Intent()
        .putExtra("uri", uri.toString())
        .putExtra("mime", mime)
        .putExtra("duration", durationMs)
        .putExtra("w", width)
        .putExtra("h", height)
        .putExtra("hdr", hdr)
        .putExtra("edits", editsJson)
        .putExtra("edited", editedUri?.toString())
        .putExtra("text", text)
        .putExtra("pdf", pdfUri?.toString())
        .putExtra("raw", rawUri?.toString())
        .putExtra("source", source)

    /** Maps a `file://` uri to a content uri of the app's `<package>.photos` FileProvider;
     *  other uris (and null) pass through untouched. */
    private fun shareableUri(context: Context, uri: Uri?): Uri? {
        // Content and other non-file uris come back unchanged. A non-null input never yields null,
        // which the !! in shareable relies on.
        if (uri == null || uri.scheme != "file") return uri
        // A path that is null (through !!) also lands in the fallback, not only a file outside the
        // provider's paths.
        return runCatching {
            // FileProvider resolves this authority only if it matches a provider declared by the
            // app.
            val authority = context.packageName + ".photos"
            FileProvider.getUriForFile(context, authority,
                File(uri.path!!))
        }.getOrElse { uri }  // not covered by the provider — keep the original uri
    }

    /** A copy whose file uris are replaced by FileProvider content uris where possible. */
    fun shareable(context: Context): CameraResult = copy(
        uri = shareableUri(context, uri)!!,
        editedUri = shareableUri(context, editedUri),
        pdfUri = shareableUri(context, pdfUri),
        rawUri = shareableUri(context, rawUri),
    )

    companion object {
        /** Read a result back out of an intent written by [toIntent], if present. */
        fun from(i: Intent?): CameraResult? {
            // A null intent, or one without a "uri" extra, yields null rather than a result.
            val u = i?.getStringExtra("uri") ?: return null
            // isVideo is not written to the intent, so it is recomputed here from mime by the
            // constructor default. A missing mime falls back to "image/jpeg", which makes the
            // result read as a photo.
            return CameraResult(
                uri = u.toUri(),
                mime = i.getStringExtra("mime") ?: "image/jpeg",
                durationMs = i.getLongExtra("duration", 0L),
                width = i.getIntExtra("w", 0),
                height = i.getIntExtra("h", 0),
                hdr = i.getBooleanExtra("hdr", false),
                editsJson = i.getStringExtra("edits"),
                editedUri = i.getStringExtra("edited")?.toUri(),
                text = i.getStringExtra("text"),
                pdfUri = i.getStringExtra("pdf")?.toUri(),
                rawUri = i.getStringExtra("raw")?.toUri(),
                source = i.getStringExtra("source") ?: "camera",
            )
        }
    }
}
