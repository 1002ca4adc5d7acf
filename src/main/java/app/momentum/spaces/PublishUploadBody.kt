/*
 * Validates the picked video's type and size, makes sure a resumable upload session exists, asks
 * the server how many bytes it already holds, streams the rest in 2 MiB chunks on the IO
 * dispatcher, then completes the upload and refreshes the lists. Each step copies the draft into
 * `upload` so the UI can show progress. Any exception is stored in `upload` as an error with the
 * progress cleared.
 */
package app.momentum.spaces

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Publish a chosen MP4 to Watch: start the resumable upload (or continue an
 * existing one from the server's offset), stream it in chunks, then publish.
 */
internal suspend fun WatchViewModel.publishUploadBody(
    draft: WatchUploadDraft,
    uri: Uri,
) {
    var up = draft
    try {
        val resolver = getApplication<android.app.Application>().contentResolver
        if (resolver.getType(uri) != "video/mp4") {
            throw IllegalArgumentException("Watch needs an MP4 video.")
        }
        // A missing descriptor yields -1, which fails the size check below.
        val total = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        if (total < 32 || total > 262_144_000L) {
            throw IllegalArgumentException("Choose an MP4 up to 250 MB.")
        }
        if (up.uploadId == null) {
            up = up.copy(progress = "Starting upload…")
            upload = up
            val (id, _) =
                client.startUpload(
                    up.title.trim(),
                    up.description.trim(),
                    up.category,
                    up.kind,
                    up.visibility,
                    total,
                )
            up = up.copy(uploadId = id, offset = 0L, total = total)
            upload = up
        }
        // The offset is always read from the server, even for a new session, so a resumed draft
        // skips bytes the server already has.
        up = up.copy(offset = client.uploadOffset(up.uploadId!!))
        upload = up

        withContext(Dispatchers.IO) {
            resolver.openInputStream(uri)!!.use { stream ->
                var skipped = 0L
                while (skipped < up.offset) {
                    val s = stream.skip(up.offset - skipped)
                    if (s > 0) {
                        skipped += s
                    } else {
                        if (stream.read() < 0) throw java.io.EOFException()
                        skipped++
                    }
                }
                // 2 MiB per chunk
                val buffer = ByteArray(2_097_152)
                while (up.offset < total) {
                    var filled = 0
                    // Fills the whole buffer unless the stream ends, so every chunk is 2 MiB
                    // except the last.
                    while (filled < buffer.size) {
                        val n = stream.read(buffer, filled, buffer.size - filled)
                        if (n < 0) break
                        filled += n
                    }
                    // Stops if the stream runs out before reaching `total`.
                    if (filled == 0) break
                    val next =
                        client.putChunk(up.uploadId!!, up.offset, total,
                            buffer.copyOf(filled))
                    // The percentage uses integer math: an offset of 131,072,000 out of
                    // 262,144,000 shows 50%.
                    up = up.copy(offset = next, progress = "Uploading ${next * 100 / total}%")
                    upload = up
                }
            }
        }

        up = up.copy(progress = "Processing video…")
        upload = up
        val video = client.complete(up.uploadId!!)
        upload = null
        notice = "Published to Watch: ${video.title}"

        // Clears every cached list before these three reloads.
        lists.keys.toList().forEach { lists.remove(it) }
        load("home", "video")
        load("home", "short")
        load("mine", null)
    } catch (error: Exception) {
        // Keeps `uploadId` and `offset` so a retry can resume.
        upload = up.copy(
            progress = null,
            error = if (error is IllegalArgumentException) error.message else handle(error),
        )
    }
}
