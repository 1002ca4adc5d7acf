package app.momentum.spaces.reels

import android.app.Application
import android.net.Uri
import app.momentum.account.ReelClip
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope

/** Copies picked videos into the draft folder one by one and probes each copy
 *  into a clip; a picked photo becomes a clip through [ReelIngest]. A failed copy is deleted and left out of the result. */
internal class AddPickedCopy(
    private val uris: List<Uri>,
    private val d: File,
    private val model: ReelStudioViewModel,
) : suspend (CoroutineScope) -> List<ReelClip> {
    /**
     * Each picked item gets its own copy attempt, so one failure leaves the other picks
     * unaffected.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ReelClip> = uris.mapIndexedNotNull { index, uri ->
        val app = model.getApplication<Application>()
        if (app.contentResolver.getType(uri)?.startsWith("image/") == true)
            return@mapIndexedNotNull runCatching { ReelIngest.importPhoto(app, d, uri) }.getOrNull()?.let(model::clipFor)
        val id = System.currentTimeMillis().toString(36)
        // The index keeps names distinct when several copies get the same millisecond id.
        val dest = File(d, "clip-$id-$index.mp4")
        val copied = runCatching {
            app.contentResolver.openInputStream(uri)!!.use { input ->
                FileOutputStream(dest).use { input.copyTo(it) }
            }
        }
        // Removes a partial file so a failed copy leaves nothing behind.
        if (copied.isFailure) dest.delete()
        // Null from clipFor is also dropped.
        if (copied.isSuccess) model.clipFor(dest) else null
    }
}
