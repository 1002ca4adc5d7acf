package app.momentum.account

/** One row in the chat list. */
data class Conversation(
    val route: String,
    val isGroup: Boolean,
    val title: String,
    val displayId: String?,
    val last: String,
    val at: Long,
    val myUni: UniGroup? = null,
)
