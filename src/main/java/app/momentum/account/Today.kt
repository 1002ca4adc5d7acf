package app.momentum.account

import java.time.LocalDate

/**
 * Given the lessons and a moment in the day: which lesson is on now, what is up next,
 * and what comes after. Also works out which lessons need a cover and who could take them.
 * Pure functions only.
 */
object Today {

    /** The state of play at one moment. */
    data class Day(
        val now: List<Lesson>,   // usually one, could be a double period
        val next: Lesson?,
        val later: List<Lesson>,
        val done: List<Lesson>,
    ) {
        /**
         * Ordered by phase (done, now, next, later), not strictly by clock.
         */
        val all get() = done + now + listOfNotNull(next) + later
    }

    /** One weekly timetable slot. */
    data class Lesson(
        val id: String,
        val day: Int,           // ISO weekday, 1 = Monday
        val start: Int,         // minutes past midnight
        val end: Int,
        val classId: String?,
        val subject: String,
        val room: String,
        val teacherId: String,
    )

    fun day(lessons: List<Lesson>, date: LocalDate, minute: Int): Day {
        /**
         * Sorting by start, then end, then subject keeps next stable when two lessons start at the
         * same minute.
         */
        val today = lessons.filter { it.day == date.dayOfWeek.value }
            .sortedWith(compareBy({ it.start }, { it.end }, { it.subject }))

        /**
         * A lesson starting exactly at this minute counts as on now, not upcoming, and one ending
         * at it counts as done, so no lesson lands in both. Overlapping periods all land in now.
         */
        val now = today.filter { it.start <= minute && minute < it.end }
        val upcoming = today.filter { it.start > minute }
        val next = upcoming.firstOrNull()
        val later = upcoming.drop(1)
        val done = today.filter { it.end <= minute }

        return Day(now, next, later, done)
    }

    /** "in 12 min", "in 2 h", or null once it has started. */
    fun startsIn(l: Lesson, minute: Int): String? {
        // E.g. start 600, minute 470 gives 130, shown as "in 2 h 10 min"; exactly 120 gives "in 2
        // h".
        val mins = l.start - minute
        // Null at zero too, so a lesson starting this very minute has no countdown.
        if (mins <= 0) return null
        return when {
            mins < 60 -> "in $mins min"
            else -> {
                val h = mins / 60
                val m = mins % 60
                "in $h h${if (m > 0) " $m min" else ""}"
            }
        }
    }

    /** Minute of the day (13:00) that splits a half day. */
    const val HALF_DAY_FROM = 13 * 60

    /** Presence values that mean a teacher is away for at least part of the day. */
    val AWAY = setOf("absent", "on_leave", "half_day")

    /**
     * Today's lessons whose teacher is away for them, ordered by start time.
     */
    fun needsCover(
        lessons: List<Lesson>,
        presence: Map<String, String>,
        date: LocalDate,
    ): List<Lesson> {
        val today = lessons.filter { it.day == date.dayOfWeek.value }
        return today.filter { l ->
            when (presence[l.teacherId]) {
                "absent", "on_leave" -> true
                "half_day" -> l.start < HALF_DAY_FROM
                else -> false
            }
        }.sortedBy { it.start }
    }

    /** Whether two periods run against each other on the clock. */
    private fun overlaps(a: Lesson, b: Lesson): Boolean =
        a.day == b.day && a.start < b.end && b.start < a.end

    /** Away for the whole period, or for the slice of it we would want to stand in. */
    private fun away(presence: Map<String, String>, lesson: Lesson, teacherId: String): Boolean =
        when (presence[teacherId]) {
            "absent", "on_leave" -> true
            "half_day" -> lesson.start < HALF_DAY_FROM
            else -> false
        }

    /**
     * Who could take this period: least loaded that day first, then by name.
     *
     * Someone already covering something this period is not free.
     */
    fun freeFor(
        lesson: Lesson,
        lessons: List<Lesson>,
        teachers: Map<String, String>,
        presence: Map<String, String>,
        covering: Map<String, List<Lesson>> = emptyMap(),
    ): List<String> {
        // Busy means teaching or already covering a period on the same weekday that overlaps this
        // one on the clock.
        val busy = lessons.filter { overlaps(it, lesson) }.map { it.teacherId }.toSet() +
            covering.filterValues { ls -> ls.any { overlaps(it, lesson) } }.keys
        // Load counts a teacher's own lessons that weekday plus any cover already given that
        // weekday; teachers with neither sort as zero.
        val dailyLoad = lessons.filter { it.day == lesson.day }
            .groupingBy { it.teacherId }.eachCount()
            .let { load ->
                (load.keys + covering.keys).associateWith { t ->
                    (load[t] ?: 0) + covering[t].orEmpty().count { it.day == lesson.day }
                }
            }

        // The lesson's own teacher is never offered; ties on load fall back to the name, ignoring
        // case.
        return teachers.keys
            .filter { it != lesson.teacherId && it !in busy && !away(presence, lesson, it) }
            .sortedWith(
                compareBy<String> { dailyLoad[it] ?: 0 }
                    .thenBy { teachers[it]?.lowercase() },
            )
    }

    /** What the coordinator asks the person they want: a message, ready to send. */
    fun askNote(
        lesson: Lesson,
        className: String,
        greeting: String,
        awayName: String,
        date: LocalDate,
    ): String =
        "Hi $greeting, $awayName is away on ${dayName(date)}. " +
            "Could you take $className, ${Clock.range(lesson.start, lesson.end)}" +
            (if (lesson.room.isNotBlank()) " in ${lesson.room}" else "") + "?"

    /** Message announcing who takes the lesson. */
    fun coverNote(
        lesson: Lesson,
        className: String,
        coverName: String,
        awayName: String,
        date: LocalDate,
    ): String =
        "Cover on ${dayName(date)}: " +
            "$className, ${Clock.range(lesson.start, lesson.end)}" +
            (if (lesson.room.isNotBlank()) " in ${lesson.room}" else "") +
            ", will be taken by $coverName ($awayName is away)."

    /**
     * Gives weekday, day of month and month name, with no year.
     */
    private fun dayName(date: LocalDate): String {
        val d = date.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }
        val m = date.month.name.lowercase().replaceFirstChar { it.uppercase() }
        return "$d ${date.dayOfMonth} $m"
    }
}
