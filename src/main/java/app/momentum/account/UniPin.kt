package app.momentum.account

/** Закреплённое сообщение */
data class UniPin(
    val messageId: String,
    val type: String,
    val content: String,
    val from: String,
    val file: ChatFile?,
    val pinnedBy: String,
    val pinnedAt: Long,
)
