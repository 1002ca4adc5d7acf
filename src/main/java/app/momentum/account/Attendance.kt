package app.momentum.account

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.round

/** Pure attendance logic: percentage and the "75% rule". */
object Attendance {
    /** A single recorded mark: one student, one date, one status. */
    data class Mark(val studentId: String, val date: String, val status: String)

    /** The four states a mark can take. */
    val STATES = listOf("present", "absent", "late", "excused")

    /** Minimum attendance percentage; below it a student is short. */
    const val REQUIRED = 75

    /**
     * Example: 6 attended of 10 held is 60%; toRecover is (1000*0.75 - 600)/25 = 6, and 12 of 16
     * is exactly 75%. With 9 of 10, canMiss is floor(12 - 10) = 2, and 9 of 12 is 75%.
     */
    data class Summary(
        val attended: Int,    // present + late
        val held: Int,        // attended + absent (excused days don't count)
        val absent: Int,
        val late: Int,
        val excused: Int,
    ) {
        /** Percent, or null when nothing has been marked yet. */
        val percent: Int?
            get() = if (held == 0) null else round(attended * 100.0 / held).toInt()

        /** Below the line, measured on attended/held. */
        val short: Boolean get() = held > 0 && attended * 100 < held * REQUIRED

        /** Consecutive classes still to attend to get back to the line. */
        val toRecover: Int
            get() = if (!short) 0 else ceil((held * REQUIRED - attended * 100.0) / (100 - REQUIRED)).toInt()

        /** Classes you can still miss before falling short. */
        val canMiss: Int
            get() = if (short) 0 else max(0, floor(attended * 100.0 / REQUIRED - held + 1e-9).toInt())
    }

    /** Roll marks up into counts and percentage. */
    fun summary(marks: List<Mark>): Summary {
        // Statuses outside STATES match none of these counts, so those marks are ignored.
        val present = marks.count { it.status == "present" }
        val late = marks.count { it.status == "late" }
        val absent = marks.count { it.status == "absent" }
        val excused = marks.count { it.status == "excused" }
        val attended = present + late
        return Summary(attended, attended + absent, absent, late, excused)
    }

    /** Per-student summaries for a roster's marks. */
    fun byStudent(marks: List<Mark>): Map<String, Summary> =
        marks.groupBy { it.studentId }.mapValues { summary(it.value) }

    /** A whole class's register for one date; students without a mark count as present. */
    fun register(students: List<String>, marks: List<Mark>, date: String): Map<String, String> {
        // When a student has several marks on this date, associate keeps the last one.
        val byStudent = marks.filter { it.date == date }.associate { it.studentId to it.status }
        // Marks for students missing from this list are dropped.
        return students.associateWith { byStudent[it] ?: "present" }
    }

    /** The status a tap steps to next: present → absent → late → excused → present. */
    fun next(status: String): String = STATES[(STATES.indexOf(status).coerceAtLeast(0) + 1) % STATES.size]
}
