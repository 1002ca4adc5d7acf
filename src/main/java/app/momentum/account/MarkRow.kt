package app.momentum.account

/** One student's mark row. */
data class MarkRow(
    val studentId: String,
    val internal: Double,
    val external: Double?,
    val absent: Boolean,
    val revision: Int,
)
