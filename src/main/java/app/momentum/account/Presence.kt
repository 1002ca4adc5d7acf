package app.momentum.account

/** An attendance status for a teacher profile on a given date. */
data class Presence(
    val teacherProfileId: String,
    val date: String,
    val status: String
)
