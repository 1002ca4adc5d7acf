package app.momentum.spaces.reels

import android.app.Application
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreError
import app.momentum.account.Post
import app.momentum.account.ReelClip
import app.momentum.account.ReelEdit
import app.momentum.account.SocialClient
import app.momentum.spaces.SocialViewModel
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReelStudioViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        val STICKERS = listOf("❤️", "🔥", "😂", "✨", "👏", "💯", "📍", "🎂", "👀", "💪", "🙌", "🎉", "💎", "🌊", "🎓", "⚡")
        val FONTS = listOf(
            "Classic" to "sans-serif",
            "Bold" to "sans-serif",
            "Serif" to "serif",
            "Mono" to "monospace",
        )
        val COLOURS = listOf("#FFFFFF", "#000000", "#FF3366", "#FFCC00", "#33CC99", "#3399FF")
    }

    /** Cached per-clip thumbnail frames, keyed by the clip's source + trimmed start. */
    val thumbs: SnapshotStateMap<String, ImageBitmap> = mutableStateMapOf()

    private var social: SocialViewModel? = null

    private suspend fun message(e: Throwable): String = when (e) {
        is CoreError -> if (e.status == 401) {
            social?.sessionEnded()
            "You're signed out."
        } else {
            e.message ?: "Something went wrong."
        }
        else -> e.message ?: "Something went wrong."
    }

    // Reuses the stored client id when it looks valid (36 chars), otherwise makes and stores a new one.
    @Throws(FileNotFoundException::class)
    private fun clientId(d: File): String {
        val file = File(d, "client-id")
        // A missing file or a stored value that is not exactly 36 characters after trimming falls
        // through and is overwritten with a new id.
        file.takeIf { it.exists() }?.readText()?.trim()?.takeIf { it.length == 36 }?.let { return it }
        val s = SocialClient.newClientId()
        file.writeText(s)
        return s
    }

    private suspend fun done(post: Post, d: File) {
        // Hand the new reel to the Social feed, then clear the draft.
        social?.reelPublished(post)
        // The draft folder is removed off the main thread before the studio state is reset.
        withContext(Dispatchers.IO) {
            d.deleteRecursively()
        }
        setDraftId(null)
        setOpen(false)
        setScreen("start")
        setEdit(ReelEdit())
        setCaption("")
        thumbs.clear()
        refreshDrafts()
    }

    fun goShare() { if (edit.clips.isNotEmpty()) { setScreen("share"); save() } }
    fun goEdit() { setScreen(if (edit.clips.isEmpty()) "start" else "edit") }

    fun loadThumb(c: ReelClip) {
        val dir = getDir() ?: return
        // The key matches thumbKey, and including inMs means a re-trimmed clip gets a fresh frame.
        val key = c.src + "@" + c.inMs
        if (thumbs.containsKey(key)) return
        viewModelScope.launch {
            val bmp = withContext(Dispatchers.IO) { thumbFrame(dir, c) } ?: return@launch
            thumbs[key] = bmp.asImageBitmap()
        }
    }
    fun thumbKey(c: ReelClip): String = c.src + "@" + c.inMs

    fun frame(f: File, ms: Long, width: Int): Bitmap? {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(f.path)
            // The retriever takes microseconds, so 1500 ms becomes 1,500,000; the nearest sync
            // frame may sit away from the requested time.
            val shot = r.getFrameAtTime(ms * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            // Height keeps the aspect ratio, e.g. a 1920×1080 frame at width 240 gives 1080 × 240
            // / 1920 = 135; both coercions keep the divisor and the height at least 1.
            Bitmap.createScaledBitmap(shot, width, (shot.height * width / shot.width.coerceAtLeast(1)).coerceAtLeast(1), true)
        } catch (_: Exception) { null } finally { runCatching { r.release() } }
    }

    override fun onCleared() {
        // Stop and discard any voice-over take still recording.
        stopVoiceOver(discard = true)
    }
}
