package app.momentum.spaces

import androidx.compose.runtime.MutableState
import app.momentum.account.ChatMessage
import app.momentum.account.Conversation

// Opens the tapped photo in the file preview; without a preview model it is shown in the inline viewer.
private fun PreviewOpener(
    preview: FilePreviewViewModel?,
    c: Conversation,
    viewing: MutableState<ChatMessage?>,
): (ChatMessage) -> Unit = { p: ChatMessage ->
    val model = preview
    if (model != null) model.open(p.chatPhotoSource(c.title)) else viewing.value = p
}
