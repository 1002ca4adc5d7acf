package app.momentum.spaces

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/** Lays a picked sound under a video as its new audio track, on the device,
 *  with a Media3 [Transformer] that transmuxes the video stream. The video's
 *  own soundtrack is dropped. */
internal object SoundMix {
    /** Whether [file] carries any audio track at all. False when the file
     *  can't be read. */
    fun hasAudio(file: File): Boolean {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.path)
            (0 until extractor.trackCount).any {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
        } catch (e: Exception) {
            false
        } finally {
            extractor.release()
        }
    }

    /** A stable cache file for this video and sound pairing, so mixing the
     *  same pair again reuses the earlier result. */
    fun target(context: Context, video: Uri, soundId: String): File {
        val dir = File(context.cacheDir, "mixes").apply { mkdirs() }
        // A 32-bit string hash in hex, so the key is at most eight digits; -1 becomes "ffffffff".
        val key = Integer.toHexString("$video|$soundId".hashCode())
        return File(dir, "mix-$key.mp4")
    }

    /** Writes [out] with the video's frames under a looping [sound]. No-op
     *  when [out] already exists and isn't empty. Any export failure
     *  surfaces as [IllegalArgumentException]. */
    suspend fun mix(context: Context, video: Uri, sound: File, out: File) {
        if (out.exists() && out.length() > 0) return
        // Export writes to this side file and is renamed into place only on success, so an
        // interrupted run never leaves a non-empty out that the check above would accept.
        val partial = File(out.parentFile, "tmp-${out.name}")
        // Clears a leftover from an earlier interrupted run.
        partial.delete()
        // Gives up after three minutes.
        withTimeout(180_000) {
            // Transformer needs a Looper thread and calls its listener back on the thread that
            // built it.
            withContext(Dispatchers.Main) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    // Video without its audio, sound without any video, then
                    // rejoined as two sequences with the sound looping.
                    val videoItem = EditedMediaItem.Builder(MediaItem.fromUri(video))
                        .setRemoveAudio(true).build()
                    val soundItem = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(sound)))
                        .setRemoveVideo(true).build()
                    // The looping sound sequence repeats until the video sequence ends;
                    // transmuxing copies the video samples without re-encoding.
                    val composition = Composition.Builder(
                        EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_VIDEO)).addItem(videoItem).build(),
                        EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_AUDIO)).addItem(soundItem)
                            .setIsLooping(true).build(),
                    ).setTransmuxVideo(true).build()
                    val transformer = Transformer.Builder(context).addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, result: ExportResult) {
                            // A failed rename still fails the call rather than leaving nothing at
                            // out.
                            if (partial.renameTo(out)) continuation.resume(Unit)
                            else continuation.resumeWithException(
                                IllegalArgumentException("The sound couldn't be added to this video. Try another video."),
                            )
                        }
                        override fun onError(
                            composition: Composition,
                            result: ExportResult,
                            exception: ExportException,
                        ) {
                            partial.delete()
                            continuation.resumeWithException(
                                IllegalArgumentException("The sound couldn't be added to this video. Try another video."),
                            )
                        }
                    }).build()
                    transformer.start(composition, partial.path)
                    // Timeout or caller cancellation stops the export and removes its partial
                    // output.
                    continuation.invokeOnCancellation {
                        transformer.cancel()
                        partial.delete()
                    }
                }
            }
        }
    }

    /** Deletes everything older than a day from both sound cache dirs. */
    fun tidy(context: Context) {
        for (dirName in listOf("mixes", "sounds")) {
            // listFiles returns null for a missing dir, which is skipped.
            File(context.cacheDir, dirName).listFiles()?.filter {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000
            }?.forEach(File::delete)
        }
    }
}
