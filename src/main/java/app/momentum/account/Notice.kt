package app.momentum.account

/** One notice with its read state and optional target ids. */
data class Notice(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val at: Long,
    val read: Boolean,
    val state: String?,
    val targetType: String,
    val organizationId: String?,
    val applicationId: String?,
)
