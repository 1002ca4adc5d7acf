package app.momentum.spaces.reels

import android.app.Application
import android.net.Uri
import app.momentum.account.ReelClip
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope

/** Moves or copies a recorded video into the draft folder and probes it into a
 *  clip marked with the camera it came from; null on any failure. */
internal class AddRecordedClip(
    private val d: File,
    private val uri: Uri,
    private val model: ReelStudioViewModel,
    private val front: Boolean,
) : suspend (CoroutineScope) -> ReelClip? {
    override suspend fun invoke(scope: CoroutineScope): ReelClip? {
        val id = System.currentTimeMillis().toString(36)
        val dest = File(d, "rec-$id.mp4")
        // Any exception, including a null path or stream, makes the result null.
        return runCatching {
            // A file URI is moved when possible. renameTo can fail, for example across
            // filesystems, and then the file is copied instead, leaving the source in place.
            if (uri.scheme == "file") {
                val src = File(uri.path!!)
                if (!src.renameTo(dest)) src.copyTo(dest, overwrite = true)
            } else model.getApplication<Application>().contentResolver.openInputStream(uri)!!.use { input ->
                FileOutputStream(dest).use { input.copyTo(it) }
            }
            // A clip that can't be probed gives null.
            model.clipFor(dest)?.copy(front = front)
        }.getOrNull()
    }
}
