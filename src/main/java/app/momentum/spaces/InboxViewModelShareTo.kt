package app.momentum.spaces

import androidx.lifecycle.viewModelScope
import app.momentum.account.ChatMessage
import app.momentum.account.Conversation
import app.momentum.account.CoreError
import app.momentum.account.InboxClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Detached share: send to a chosen conversation without opening the thread. An optimistic
// local bubble is shown, the photo (if any) goes first as its own image message, and the
// share status is tracked for the banner. Failures show inline.
fun InboxViewModel.shareTo(conversation: Conversation, text: String, photo: (suspend () -> ByteArray)? = null) {
    val k = conversation.id
    shareStatus[k] = "sending"
    val local = ChatMessage(
        id = "local",
        clientId = InboxClient.newClientId(),
        sequence = Long.MAX_VALUE,
        fromMe = true,
        senderName = null,
        content = text,
        kind = "text",
        createdAt = System.currentTimeMillis(),
        pending = true,
    )
    viewModelScope.launch {
        // Load and convert the photo first and send it as its own image message;
        // any failure here just skips the image.
        val imageUrl = photo?.let { load ->
            runCatching { load() }.getOrNull()?.let { data ->
                val r: Result<String> = runCatching { withContext(Dispatchers.Default) { uploadPhoto(data) } }
                r.getOrNull()
            }
        }
        if (imageUrl != null) {
            val imageLocal = ChatMessage(
                id = "local",
                clientId = InboxClient.newClientId(),
                sequence = Long.MAX_VALUE,
                fromMe = true,
                senderName = null,
                content = imageUrl,
                kind = "image",
                createdAt = System.currentTimeMillis() - 1,
                pending = true,
            )
            updateLocal(conversation, imageLocal)
            try {
                client.send(conversation, imageLocal.clientId, imageUrl, "image")
                outbox[k] = (outbox[k] ?: emptyList()).filterNot { it.clientId == imageLocal.clientId }
            } catch (e: Exception) {
                // An unauthorized error is handed off and stops the share, so no failed bubble is
                // drawn and the status stays "sending".
                if (e is CoreError && e.unauthorized) { handle(e); return@launch }
                updateLocal(conversation, imageLocal.copy(pending = false, failed = true))
                shareStatus[k] = "failed"
            }
        }
        // The text is sent whether or not the image succeeded.
        try {
            client.send(conversation, local.clientId, local.content)
            // Matching by clientId removes only this message from the outbox, leaving other
            // pending sends.
            outbox[k] = (outbox[k] ?: emptyList()).filterNot { it.clientId == local.clientId }
            // A failed image keeps the banner at "failed" even when the text goes through.
            if (shareStatus[k] != "failed") shareStatus[k] = "sent"
            refresh()
        } catch (e: Exception) {
            if (e is CoreError && e.unauthorized) { handle(e); return@launch }
            // A 4xx rejection other than 408/429 shows the server's message inline.
            val transient = (e as? CoreError)?.status?.let { it !in 400..499 || it in setOf(408, 429) } ?: true
            // Only a definite 4xx rejection shows the server's message; a 403 shows it, while a
            // 503, 408, 429, a missing status or a non-CoreError shows none.
            val shown = if (transient) null else e.message
            updateLocal(conversation, local.copy(pending = false, failed = true, error = shown))
            shareStatus[k] = "failed"
        }
    }
}
