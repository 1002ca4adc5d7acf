package app.momentum.account

/** One reply in a thread. */
data class Reply(
    val id: String,
    val seq: Long,
    val name: String,
    val content: String,
    val at: Long,
    val parentId: String?,
    val actorId: String = "",
    val clientId: String = "",
)
