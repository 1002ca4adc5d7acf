package app.momentum.spaces

import androidx.compose.runtime.MutableState
import app.momentum.account.ChatMessage
import app.momentum.account.ChatPhoto
import app.momentum.account.Conversation

// Opens the tapped photo in the file preview; without a preview model it is shown in the inline viewer.
internal fun PreviewOpener(
    preview: FilePreviewViewModel?,
    c: Conversation,
    viewing: MutableState<ChatMessage?>,
): (ChatMessage) -> Unit = { p: ChatMessage ->
    val model = preview
    if (model != null) model.open(p.chatPhotoSource(c.title)) else viewing.value = p
}

/** This chat photo as a file-preview source; its bytes are read from the message's own content. */
internal fun ChatMessage.chatPhotoSource(from: String): PreviewSource =
    PreviewSource.Loaded(
        "chat-photo:" + clientId.ifBlank { id },
        "photo",
        content.substringAfter("data:", "").substringBefore(";").ifBlank { null },
        from,
    ) { ChatPhoto.bytes(content) ?: throw IllegalArgumentException("This photo can't be opened.") }
