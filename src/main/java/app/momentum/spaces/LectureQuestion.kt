package app.momentum.spaces

/** A question on a recording, with its answers. */
data class LectureQuestion(
    val id: String,
    val body: String,
    val atSeconds: Int?,
    val screenshotId: String?,
    val state: String,
    val hidden: Boolean,
    val mine: Boolean,
    val asker: String?,
    val createdAt: Long,
    val answers: List<LectureAnswer>,
)
