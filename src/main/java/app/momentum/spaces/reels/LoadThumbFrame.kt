package app.momentum.spaces.reels

import android.graphics.Bitmap
import app.momentum.account.ReelClip
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Frame of a clip at its in-point, at size 160, for its timeline thumb. */
internal class LoadThumbFrame(
    private val model: ReelStudioViewModel,
    private val d: File,
    private val c: ReelClip,
) : suspend (CoroutineScope) -> Bitmap? {
    /**
     * c.src is a name relative to d. The frame at inMs matches the trimmed start.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap? = model.frame(File(d, c.src), c.inMs, 160)
}
