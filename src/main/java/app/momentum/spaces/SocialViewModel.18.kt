package app.momentum.spaces

import android.app.Application
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.PhotoLook
import app.momentum.account.Post
import app.momentum.account.Reply
import app.momentum.account.SocialClient
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SocialViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var client: SocialClient
        private set

    /** Receives post actions, such as opening a post's replies. */
    var onPostAction: ((Post, String) -> Unit)? = null

    /** A pending request for a mode to open; null when there is none. */
    var openModeRequest: String? by mutableStateOf(null)
    var notice by mutableStateOf<String?>(null)

    var draft by mutableStateOf<Draft?>(null)

    /** The post whose replies are open. */
    var thread by mutableStateOf<Post?>(null)
        private set
    /** The reply the draft is answering, if any. */
    var replyTarget by mutableStateOf<Reply?>(null)
    /** Reply branches the reader has opened. */
    val openReplyBranches = mutableStateMapOf<String, Boolean>()
    /** Replies sewn during this visit. */
    val sewn = mutableSetOf<String>()
    /** Whether replies show the latest first. */
    var repliesLatest by mutableStateOf(false)

    /** Stitch up to six photos into one collage and load it as the draft's photo. */
    fun makeCollage(uris: List<Uri>) {
        if (uris.size < 2) { notice = "Choose at least 2 photos for a collage."; return }
        viewModelScope.launch {
            // With no draft, progress, result and error are all dropped.
            draft = draft?.copy(progress = "Making your collage\u2026", error = null)
            try {
                val collage = PhotoEdit.collage(getApplication(), uris.take(6))
                draft = draft?.copy(progress = null, attachments = listOf(collage))
            } catch (_: Exception) {
                draft = draft?.copy(progress = null, error = "That collage couldn't be made. Try other photos.")
            }
        }
    }

    fun publish() {
        val current = draft ?: return
        // Progress means a collage is still being made, so publishing waits.
        if (current.progress != null) return
        viewModelScope.launch { publishDraft(current, this@SocialViewModel) }
    }

    // MARK: - Attachments -----------------------------------------------------------

    /** Read a photo or video into upload-ready bytes paired with its MIME type, shrinking photos to fit. */
    private suspend fun prepare(uri: Uri, kind: String, look: PhotoLook? = null) = withContext(Dispatchers.IO) {
        val resolver = getApplication<Application>().contentResolver
        // A file-scheme video is read straight from disk: for "flow" any such file counts, but for
        // "pulse" only a path ending in ".mp4".
        if ((kind == "flow" || kind == "pulse") && uri.scheme == "file" && (kind == "flow" || uri.path?.endsWith(".mp4") == true)) { // local video file — read it as is
            val file = File(requireNotNull(uri.path))
            // The range starts at 1, so an empty file is rejected along with one over 20 MB.
            require(file.length() in 1..(20L * 1024 * 1024)) { "This video is over 20 MB. Choose a shorter clip (up to 60 seconds)." }
            return@withContext file.readBytes() to "video/mp4"
        }
        val mime = if (kind == "pulse") resolver.getType(uri) else null
        if (kind == "flow" || (kind == "pulse" && mime?.startsWith("video/") == true)) {
            require(resolver.getType(uri) == "video/mp4") { if (kind == "flow") "Flow needs an MP4 video." else "Videos need to be MP4." }
            // A missing descriptor gives -1, which fails the size check below.
            val size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
            require(size in 1..(20L * 1024 * 1024)) { "This video is over 20 MB. Choose a shorter clip (up to 60 seconds)." }
            return@withContext resolver.openInputStream(uri)!!.use { it.readBytes() } to "video/mp4"
        }
        val source = ImageDecoder.createSource(resolver, uri)
        // Decode capped to 2048px on the long edge.
        val decoded = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val longEdge = max(info.size.width, info.size.height)
            if (longEdge > 2048) {
                // For example, 4032x3024 scales by 2048/4032 to 2048x1536.
                val scale = 2048f / longEdge
                decoder.setTargetSize((info.size.width * scale).toInt(), (info.size.height * scale).toInt())
            }
            // The software allocator keeps the pixels in ordinary memory for the look and
            // compression steps.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        // Apply the look before compressing.
        val bitmap = if (look == null || look.isOriginal) decoded else PhotoEdit.render(decoded, look)
        // Qualities tried are 88, 80, 72, 64, 56 and 48, so there are at most six attempts; the
        // loop stops once the JPEG is within 1,900,000 bytes or after the attempt at 48.
        var quality = 88
        var bytes: ByteArray
        do {
            val buffer = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, buffer)
            bytes = buffer.toByteArray()
            quality -= 8
        } while (bytes.size > 1_900_000 && quality > 40)
        // If even quality 48 is over the limit, the photo is rejected rather than sent.
        require(bytes.size <= 1_900_000) { "This photo is too large to share." }
        bytes to "image/jpeg"
    }

    fun postAction(post: Post, action: String) {
        onPostAction?.invoke(post, action)
    }

    // MARK: - Sew & Weave (replies) -------------------------------------------------

    fun openReplies(post: Post) {
        postAction(post, "open")
        thread = post
        // Clear the previous thread's state first so its replies, branches and target never show
        // under the new post.
        replies = emptyList()
        replyError = null
        repliesLoading = true
        replyTarget = null
        openReplyBranches.clear()
        sewn.clear()
        viewModelScope.launch {
            try {
                replies = client.replies(post.id)
            } catch (e: Exception) {
                replyError = handle(e)
            }
            // Reached after success or failure, so loading always ends.
            repliesLoading = false
        }
    }

    fun closeReplies() {
        thread = null
    }
}
