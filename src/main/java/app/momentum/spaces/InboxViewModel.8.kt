package app.momentum.spaces

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.ChatFile
import app.momentum.account.ChatFiles
import app.momentum.account.ChatMessage
import app.momentum.account.CoreError
import app.momentum.account.InboxClient
import app.momentum.account.UniGroupsClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InboxViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var client: InboxClient
    private lateinit var uniClient: UniGroupsClient
    private var generation = 0

    /**
     * Pin or unpin a message, then reflect the result.
     *
     * The endpoint hands back the resulting pin list, which replaces the one
     * held for the open Uni thread; the message's flag follows the request.
     */
    fun pin(m: ChatMessage, pinned: Boolean) = uniAction {
        val set = uniClient.pin(it.route, m.id, pinned)
        // If no Uni thread is held, uni stays null.
        uni = uni?.copy(pinned = set)
        messages = messages.map { msg -> if (msg.id == m.id) msg.copy(pinned = pinned) else msg }
    }

    /** Unpin a message, looking it up by id alone. */
    fun unpin(messageId: String) = uniAction {
        val set = uniClient.pin(it.route, messageId, false)
        uni = uni?.copy(pinned = set)
        messages = messages.map { msg -> if (msg.id == messageId) msg.copy(pinned = false) else msg }
    }

    /**
     * Remove a message for the given reason, drop it from the thread, then
     * recheck the Uni thread.
     */
    fun removeMessage(m: ChatMessage, reason: String, done: () -> Unit) = uniAction {
        uniClient.remove(it.route, m.id, reason)
        messages = messages.filter { msg -> msg.id != m.id }
        done()
        // The recheck runs only after the removal succeeds and the message is gone from the
        // thread.
        checkUni(it, generation)
    }

    // ── Attachments ─────────────────────────────────────────────────────────────

    /** Send a file from a content URI into the open conversation. */
    fun sendFile(uri: Uri) {
        // Without an open conversation, nothing is sent.
        val c = open ?: return
        val resolver = getApplication<Application>().contentResolver
        viewModelScope.launch {
            setPhotoError(null)
            val (name, size) = withContext(Dispatchers.IO) { resolver.readName(uri) }
            val mime = resolver.getType(uri)
            val filename = ChatFiles.cleanName(name, mime)
            // A negative size means the file's size couldn't be read, so this is checked before
            // the size limits in ChatFiles.problem.
            if (size < 0) {
                setPhotoError("Spaces couldn't read that file. Try another.")
                return@launch
            }
            ChatFiles.problem(filename, size)?.let {
                setPhotoError(it)
                return@launch
            }
            val clientId = InboxClient.newClientId()
            val now = System.currentTimeMillis()
            // Shown at once, before the upload finishes.
            val optimistic = ChatMessage(
                id = "local", clientId = clientId, createdAt = Long.MAX_VALUE,
                own = true, reply = null, mode = "file",
                text = "", sentAt = now, local = true,
                file = ChatFile(id = "", filename = filename,
                    mime = mime.orEmpty(), type = ChatFiles.kindOf(filename).orEmpty(),
                    size = size, status = ""),
            )
            updateLocal(c, optimistic)
            // Upload progress is kept by clientId as a fraction of the total, starting at 0. For
            // example, 512 of 2048 bytes sent is stored as 0.25.
            uploads[optimistic.clientId] = 0f
            val file = try {
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    client.uploadChat(
                        route = c.route,
                        filename = filename,
                        sizeBytes = size,
                        open = { resolver.openInputStream(uri) ?: error("No file stream.") },
                        onProgress = { sent, total -> uploads[optimistic.clientId] = sent.toFloat() / total },
                    )
                }
            } catch (e: Exception) {
                // The progress entry is removed on failure as well, so no progress stays shown for
                // a finished attempt.
                uploads.remove(optimistic.clientId)
                // An unauthorized error goes to handle() and leaves the bubble as it is. Any other
                // error keeps the bubble but marks it failed with a message.
                if ((e as? CoreError)?.unauthorized == true) handle(e)
                else updateLocal(c, optimistic.copy(
                    local = false,
                    failed = true,
                    error = (e as? CoreError)?.message ?: "Couldn't send this file. Try again.",
                ))
                return@launch
            }
            uploads.remove(optimistic.clientId)
            // The copy keeps the same clientId, and its text becomes the uploaded file's id.
            val message = optimistic.copy(text = file.id, file = file)
            updateLocal(c, message)
            deliver(c, message)
        }
    }
}
