package app.momentum.spaces

/** One entry of the call history (`/api/account-call-history` calls[]). */
data class CallRow(
    val id: String,
    val peer: String,
    val name: String,
    val incoming: Boolean,
    val video: Boolean,
    val at: Long,
    val seconds: Long,
    val outcome: String,
)
