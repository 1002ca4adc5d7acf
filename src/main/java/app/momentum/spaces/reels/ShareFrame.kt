package app.momentum.spaces.reels

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.momentum.account.ReelClip
import app.momentum.account.ReelTimeline
import java.io.File

/** Load the share screen's frame of clip [c] at timeline offset [off]. */
internal suspend fun loadShareFrame(
    vm: ReelStudioViewModel,
    d: File,
    c: ReelClip,
    off: Long,
): ImageBitmap? = vm.frame(File(d, c.src), ReelTimeline.sourceAt(c, off), 360)?.asImageBitmap()
