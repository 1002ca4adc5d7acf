package app.momentum.spaces

import android.app.Application
import android.media.MediaMetadataRetriever
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.AccountRepository
import app.momentum.account.Media
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SocialViewModel(application: Application) : AndroidViewModel(application) {

    private var repository: AccountRepository? = null

    private val images = ImageCache()

    /**
     * Post a reply in the open thread, counting it as an interaction with the thread's author,
     * then reload the replies and the post.
     */
    fun sendReply(text: String, clientId: String, onResult: (Boolean) -> Unit) {
        // The thread and reply target are read before the coroutine starts, so a change while the
        // terms check waits doesn't move the reply.
        val root = getThread() ?: return
        val parentId = getReplyTarget()?.id
        viewModelScope.launch {
            if (!termsOk(action = "reply")) {
                onResult(false)
                return@launch
            }
            try {
                getClient().reply(root.id, clientId, text.trim(), parentId)
                // These steps run only after the reply call succeeds, so a failed send keeps the
                // reply target for a retry.
                interacted(authorId = root.authorId, weight = 2.0)
                setReplyTarget(null)
                setReplies(getClient().replies(root.id))
                replacePost(getClient().refreshPost(root.id))
                onResult(true)
            } catch (failure: Exception) {
                setReplyError(handle(failure))
                onResult(false)
            }
        }
    }

    /** A decoded image from memory, or null. */
    fun cachedImage(id: String): ImageBitmap? = images[id]

    /**
     * Fetch and decode an attached image off the main thread, sized for [maxWidthPx], and keep
     * it in memory.
     */
    suspend fun image(path: String, id: String, maxWidthPx: Int): Result<ImageBitmap> {
        images[id]?.let { return Result.success(it) }
        return try {
            // Caps the fetch at 8 MiB.
            val bytes = getClient().media(path, 8 * 1024 * 1024)
            val bitmap = withContext(Dispatchers.Default) { bitmapOf(bytes, maxWidthPx) }
                ?: return Result.failure(IllegalStateException("This photo couldn't be shown."))
            images.put(id, bitmap)
            Result.success(bitmap)
        } catch (failure: Exception) {
            Result.failure(IllegalStateException(handle(failure)))
        }
    }

    /**
     * A frame from half a second into an attached video, as a still poster image. It is fetched
     * with the session's media headers; the retriever runs off the main thread and a failure
     * yields null rather than an error.
     */
    suspend fun videoFrame(media: Media, maxWidthPx: Int): ImageBitmap? {
        // The prefix keeps frames apart from image ids in the shared cache.
        val key = "frame:${media.id}"
        images[key]?.let { return it }
        val token = getToken() ?: return null
        val bitmap = withContext(Dispatchers.IO) {
            runCatching {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(getCore().origin + media.url, getCore().mediaHeaders(token))
                    // 500_000 is microseconds, so half a second. OPTION_CLOSEST_SYNC takes the
                    // nearest sync frame, not the exact one. The box is maxWidthPx wide and 16:9
                    // tall, e.g. 720 gives 1280 in integer math.
                    retriever
                        .getScaledFrameAtTime(
                            500_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                            maxWidthPx, maxWidthPx * 16 / 9,
                        )
                        ?.asImageBitmap()
                } finally {
                    // Runs even when the fetch throws.
                    retriever.release()
                }
            }.getOrNull()
        } ?: return null
        // Only a real frame is cached, so a null result is tried again next call.
        images.put(key, bitmap)
        return bitmap
    }

    /** Tell the account repository that the session ended. */
    fun sessionEnded(): Job =
        viewModelScope.launch { repository?.sessionEnded() }
}
