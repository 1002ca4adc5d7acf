package app.momentum.spaces.reels

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import java.io.File
import java.io.FileOutputStream

/** A photo becoming a clip: the picked photo is copied into the draft and encoded by media3 Transformer
 *  into a video that holds it for [PHOTO_MS], which the studio then probes like any other clip. */
internal object ReelIngest {
    /** How long a photo stands on the timeline. */
    private const val PHOTO_MS = 3_000L

    /** The clip's video file, made from the photo at [uri]; throws when the photo can't be read or encoded. */
    suspend fun importPhoto(context: Context, d: File, uri: Uri): File {
        // Named apart from each other pick, however quickly they come.
        val photo = File.createTempFile("photo-", null, d)
        val out = File.createTempFile("clip-", ".mp4", d)
        try {
            context.contentResolver.openInputStream(uri)!!.use { input -> FileOutputStream(photo).use { input.copyTo(it) } }
            val still = EditedMediaItem.Builder(MediaItem.Builder().setUri(Uri.fromFile(photo)).setImageDurationMs(PHOTO_MS).build())
                .setFrameRate(30)
                .build()
            ReelComposer.export(context, Composition.Builder(EditedMediaItemSequence.Builder(still).build()).build(), out, high = false, hevc = false, audioOnly = false) {}
            return out
        } catch (e: Throwable) {
            out.delete()
            throw e
        } finally {
            // The photo is only the encode's input.
            photo.delete()
        }
    }
}
