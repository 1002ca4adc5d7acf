package app.momentum.spaces

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.ChatMessage
import app.momentum.account.ChatPhoto
import app.momentum.account.Conversation
import app.momentum.account.CoreError
import app.momentum.account.E2E
import app.momentum.account.InboxClient
import app.momentum.account.MessageMerge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class InboxViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var client: InboxClient

    /** Bumped whenever the open thread is closed. */
    private var generation = 0
    private var poll: Job? = null

    /** Locally created messages per conversation key, until the server confirms them. */
    private val outbox = mutableMapOf<String, List<ChatMessage>>()

    /** Decoded photos, keyed by client id (or server id when the client id is blank). */
    private val photos = object : HashMap<String, ImageBitmap>() {}

    val shareStatus = mutableStateMapOf<String, String>()

    fun sendPhoto(uri: Uri) {
        val c = open ?: return
        viewModelScope.launch {
            photoError = null
            val content = runCatching {
                withContext(Dispatchers.Default) { ChatPhoto.content(prepare(uri)) }
            }
            content.onSuccess { payload ->
                val local = ChatMessage(
                    "local", InboxClient.newClientId(), Long.MAX_VALUE, true, null,
                    "image", payload, System.currentTimeMillis(), true,
                )
                updateLocal(c, local)
                deliver(c, local)
            }.onFailure { e ->
                photoError = e.message ?: "That photo couldn't be used. Try another."
            }
        }
    }

    private fun prepare(uri: Uri): ByteArray {
        val bitmap = ImageDecoder.decodeBitmap(
            ImageDecoder.createSource(getApplication<Application>().contentResolver, uri)
        ) { d, info, _ ->
            // Scale the longest side down to 1600 px.
            val max = maxOf(info.size.width, info.size.height)
            // For example, 4000×3000 gives f = 0.4 and a target of 1600×1200. Smaller images keep
            // their size.
            if (max > 1600) {
                val f = 1600f / max
                d.setTargetSize((info.size.width * f).toInt(), (info.size.height * f).toInt())
            }
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        return compress(bitmap)
    }

    /** JPEG-encodes, lowering the quality step by step until the result fits. */
    private fun compress(bitmap: Bitmap): ByteArray {
        // Tries qualities 85, 75, 65, 55 and 45, then stops, because the loop ends once the
        // decremented value reaches 35.
        var quality = 85
        var bytes: ByteArray
        do {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
            bytes = stream.toByteArray()
            quality -= 10
        } while (bytes.size > 1_900_000 && quality > 35)
        // If 45 still doesn't fit, this throws, and sendPhoto shows this message as photoError.
        require(bytes.size <= 1_900_000) { "This photo is too large to send." }
        return bytes
    }

    private fun reencode(bytes: ByteArray): ByteArray {
        val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
        val bitmap = ImageDecoder.decodeBitmap(source) { d, info, _ ->
            // Scale the longest side down to 1600 px.
            val max = maxOf(info.size.width, info.size.height)
            if (max > 1600) {
                val f = 1600f / max
                d.setTargetSize((info.size.width * f).toInt(), (info.size.height * f).toInt())
            }
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        return compress(bitmap)
    }

    fun cachedPhoto(m: ChatMessage): ImageBitmap? =
        photos.get(m.clientId.ifBlank { m.id })

    suspend fun photo(m: ChatMessage): ImageBitmap? {
        val k = m.clientId.ifBlank { m.id }
        // Failed decodes are not cached, so they are retried on the next call.
        photos.get(k)?.let { return it }
        // Returns null when the content holds no photo bytes or they don't decode.
        val bytes = ChatPhoto.bytes(m.content) ?: return null
        val bitmap = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } ?: return null
        photos.put(k, bitmap)
        return bitmap
    }

    fun shareTo(c: Conversation, text: String, photo: (suspend () -> ByteArray?)? = null) {
        val k = key(c)
        val sealed = e2eState(c) == E2EState.On
        // Photos are not shared into end-to-end encrypted chats.
        val attach = if (sealed) null else photo
        var body = text.trim()
        if (sealed) {
            // Trims 20 characters at a time until the plaintext fits the sealed size limit.
            while (!E2E.fits(body)) body = body.dropLast(20)
        } else {
            body = body.take(2000)
        }
        if (sealed && body.isNotEmpty()) {
            // If the key is missing or sealing throws, the share is dropped without any status.
            body = runCatching { E2E.seal(chatKey(c)!!, body) }.getOrElse { return }
        }
        // Checked after trimming and sealing, so whitespace-only text or a body cut down to
        // nothing sends nothing. Only one share per conversation runs until it fails, which
        // removes the status.
        if (body.isEmpty() || shareStatus[k] == "sending" || shareStatus[k] == "sent") return
        shareStatus[k] = "sending"
        val local = ChatMessage(
            "local", InboxClient.newClientId(), Long.MAX_VALUE, true, null,
            "text", body, System.currentTimeMillis(), true,
        )
        updateLocal(c, local)
        viewModelScope.launch {
            try {
                client.send(c, local.clientId, local.content, local.type)
                outbox[k] = (outbox[k] ?: emptyList()).filter { it.clientId != local.clientId }
                // The photo goes out only after the text succeeded. It is re-encoded under the
                // same 1600 px and size limits.
                attach?.invoke()?.let { bytes ->
                    client.send(c, InboxClient.newClientId(), ChatPhoto.content(reencode(bytes)), "image")
                }
                shareStatus[k] = "sent"
                refresh()
            } catch (e: Exception) {
                shareStatus.remove(k)
                updateLocal(c, local.copy(pending = false, failed = true))
            }
        }
    }

    fun retry(message: ChatMessage) {
        val c = open ?: return
        // Messages that got a permanent client error stay failed, because resending the same
        // content would be refused again.
        if (message.refusal != null) return
        val again = message.copy(pending = true, failed = false)
        updateLocal(c, again)
        deliver(c, again)
    }

    /** Replaces the message with the same client id in the outbox and, if its thread is open, on screen. */
    private fun updateLocal(c: Conversation, m: ChatMessage) {
        val k = key(c)
        // The newest copy replaces any earlier one with the same client id.
        outbox[k] = (outbox[k] ?: emptyList()).filter { it.clientId != m.clientId } + m
        if (open?.let { key(it) } == k) {
            messages = MessageMerge.merge(messages.filter { it.clientId != m.clientId }, listOf(m))
        }
    }

    private fun deliver(c: Conversation, local: ChatMessage) {
        val k = key(c)
        viewModelScope.launch {
            try {
                val sent = client.send(c, local.clientId, local.content, local.type)
                outbox[k] = (outbox[k] ?: emptyList()).filter { it.clientId != local.clientId }
                // The server copy replaces the local one only if this thread is still open.
                // Otherwise only the outbox entry is dropped.
                if (open?.let { key(it) } == k) {
                    messages = MessageMerge.merge(messages.filter { it.clientId != local.clientId }, listOf(sent))
                }
                markRead(c, sent.at)
                refresh()
            } catch (e: Exception) {
                // Authorization failures go to handle and leave the message as it is instead of
                // marking it failed.
                if (e is CoreError && e.unauthorized) {
                    handle(e)
                    return@launch
                }
                // Client errors other than timeout and rate limiting are final: keep the reason.
                val permanent = e is CoreError && e.status in 400..499 && e.status !in setOf(408, 429)
                updateLocal(c, local.copy(pending = false, failed = true, refusal = if (permanent) e.message else null))
                if (e is CoreError && e.status == 503 && local.type == "image") {
                    photoError = e.message
                }
            }
        }
    }

    fun close() {
        generation++
        poll?.cancel()
        open = null
        replyTo = null
        messages = emptyList()
        threadError = null
        refresh()
    }

    /**
     * The prefix keeps a group and a direct chat with the same route apart.
     */
    fun key(c: Conversation): String = "${if (c.isGroup) "g" else "d"}:${c.route}"
}
