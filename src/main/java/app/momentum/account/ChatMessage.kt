package app.momentum.account

/** A chat message. [type] is e.g. "image" or "file"; anything else is shown as text. */
data class ChatMessage(
    val id: String,
    val clientId: String,
    val seq: Long,
    val fromMe: Boolean,
    val senderName: String?,
    val type: String,
    val content: String,
    val at: Long,
    val pending: Boolean = false,
    val failed: Boolean = false,
    /** Why a failed send was refused; null otherwise. */
    val refusal: String? = null,
    /** Present when [type] == "file". */
    val file: ChatFile? = null,
    val pinned: Boolean = false,
    /** The sender's role ids. */
    val roles: List<String> = emptyList(),
) {
    /**
     * Both flags default to false, so a message built without them counts as confirmed.
     */
    val isConfirmed get() = !pending && !failed

    /** A one-line summary: the text preview, "Photo", or the file name. */
    val preview: String
        get() = when (type) {
            "image" -> "Photo"
            "file" -> "\uD83D\uDCCE " + (file?.name ?: "File")
            else -> E2E.preview(content)
        }
}
