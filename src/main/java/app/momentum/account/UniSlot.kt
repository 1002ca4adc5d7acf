package app.momentum.account

/** Ячейка сетки расписания: день недели + время + дисциплина + аудитория */
data class UniSlot(
    val id: String,
    val classId: String?,
    val teacherId: String,
    val day: Int,
    val start: String,
    val end: String,
    val subject: String,
    val room: String,
)
