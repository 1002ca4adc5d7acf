/*
 * Downloads a post's media into a per-post file under the cache's "sounds" folder, reusing an
 * earlier non-empty download.
 */
package app.momentum.spaces

import android.app.Application
import app.momentum.account.Media
import app.momentum.account.Post
import java.io.File

internal suspend fun SocialViewModel.soundFile(original: Post, media: Media): File {
    val dir = File(getApplication<Application>().cacheDir, "sounds").apply { mkdirs() }
    val out = File(dir, "${original.id}.mp4")
    if (out.exists() && out.length() != 0L) return out
    // Bytes go to a .part file first, so an interrupted write leaves out absent.
    val tmp = File(dir, "${original.id}.mp4.part")
    tmp.writeBytes(client.media(media.url))
    tmp.renameTo(out)
    return out
}
