package app.momentum.account

/** Metadata of an uploaded video. */
data class ReelUploaded(
    val id: String,
    val mime: String,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val hdr: Boolean,
)
