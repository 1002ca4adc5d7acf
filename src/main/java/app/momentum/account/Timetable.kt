package app.momentum.account

/**
 * Timetable checks and a greedy planner for a school week, kept as pure functions: clashes between
 * placed slots, placement of lessons around fixed slots, and conversions between clock times and
 * minutes after midnight.
 */
object Timetable {

    /** A room name normalised for comparison: trimmed, lower-cased, runs of whitespace collapsed. */
    fun roomKey(room: String): String =
        room.trim().lowercase().replace(Regex("\\s+"), " ")

    private fun overlaps(a: Slot, b: Slot): Boolean =
        a.day == b.day && a.start < b.end && b.start < a.end

    /** One lesson family. [sessions] is how many lessons of it the week should hold. */
    data class Need(
        val classId: String,
        val label: String,
        val teacherId: String,
        val students: Set<String>,
        val sessions: Int,
        /** Periods per lesson. A longer lesson needs a run of back-to-back periods with no break
         *  inside. */
        val length: Int = 1,
        /** A pinned room for this lesson family; null means try every week room in list order. */
        val room: String? = null,
        /** Days the teacher is away; no lesson of this family is placed on them. */
        val teacherAway: Set<Int> = emptySet(),
    )

    /** A placed lesson. */
    data class Slot(
        val day: Int,
        val start: Int,
        val end: Int,
        val classId: String?,
        val teacherId: String,
        val room: String,
        /** The subject and its students, carried into the plan from the need. */
        val label: String = "",
        val students: Set<String> = emptySet(),
    )

    data class Clash(
        val kind: Kind,
        val a: Slot,
        val b: Slot,
        /** Number of students shared, for students-kind clashes. */
        val shared: Int = 0,
    )

    enum class Kind { Teacher, Room, Students }

    /** A lesson family the plan could not fully hold. [missing] is how many sessions remained
     *  unplaced; [reason] is the last blocker found. */
    data class Unplaced(val need: Need, val missing: Int, val reason: String)

    data class Plan(
        val placed: List<Slot>,
        val unplaced: List<Unplaced>,
    )

    /** Every (day, period index) where [length] periods run back-to-back with no break inside. */
    private fun starts(week: Week, length: Int): List<Pair<Int, Int>> =
        week.days.flatMap { day ->
            (0..week.periods.size - length)
                .filter { i -> (i until i + length - 1).all { week.periods[it].second == week.periods[it + 1].first } }
                .map { day to it }
        }

    /**
     * Place every lesson around the [fixed] slots or list it unplaced. Lessons go in order of
     * students times length times sessions, largest first, then by label and class id.
     */
    fun plan(week: Week, needs: List<Need>, fixed: List<Slot>): Plan {
        val busy = fixed.toMutableList()
        val placed = mutableListOf<Slot>()
        val unplaced = mutableListOf<Unplaced>()

        // 30 students with length 2 and 3 sessions weigh 180. Label and class id give a stable
        // order on ties.
        val ordered = needs.sortedWith(
            compareByDescending<Need> { it.students.size * it.length * it.sessions }
                .thenBy { it.label }
                .thenBy { it.classId },
        )
        for (need in ordered) {
            var reason = ""
            val allStarts = starts(week, need.length)
            if (allStarts.isEmpty()) {
                // No start in the week fits this length between breaks.
                unplaced.add(Unplaced(need, need.sessions, "No run of ${need.length} periods without a break"))
                continue
            }
            // With no pinned room and no week rooms, the single empty name always passes the room
            // check, and empty rooms never raise a room clash.
            val rooms = need.room?.let { listOf(it) } ?: week.rooms.ifEmpty { listOf("") }
            // Days already used by this family, to spread its sessions over the week.
            val usedDays = mutableListOf<Int>()
            // Zero or negative sessions place nothing and list nothing as unplaced.
            for (n in 0 until need.sessions) {
                // Least-used day first keeps the week even; ties go to the earliest day and period.
                val candidate = allStarts
                    .sortedWith(compareBy<Pair<Int, Int>> { p -> usedDays.count { it == p.first } }
                        .thenBy { it.first }.thenBy { it.second })
                    .firstNotNullOfOrNull { (day, pi) ->
                        if (day in need.teacherAway) {
                            // Each rejected start overwrites the reason, so the reported reason
                            // comes from the last start tried.
                            reason = "The teacher is away on the free days"; return@firstNotNullOfOrNull null
                        }
                        val start = week.periods[pi].first
                        val end = week.periods[pi + need.length - 1].second
                        // Busy holds fixed slots and every lesson placed so far, so later families
                        // plan around earlier ones. Intervals are half-open: a slot ending at this
                        // start does not block it.
                        val thisDay = busy.filter { it.day == day && it.start < end && start < it.end }
                        when {
                            // Checks run teacher, then students, then room, so a start is reported
                            // by its first blocker.
                            thisDay.any { it.teacherId == need.teacherId } -> {
                                reason = "The teacher is busy in every free period"; null
                            }
                            // Unlike the clash check, any shared student blocks a start, even
                            // within the same class.
                            thisDay.any { need.students.intersect(it.students).isNotEmpty() } -> {
                                reason = "Its students have other classes in every free period"; null
                            }
                            else -> rooms.firstOrNull { r -> roomKey(r).isEmpty() || thisDay.none { roomKey(it.room) == roomKey(r) } }
                                ?.let { Slot(day, start, end, need.classId, need.teacherId, it, need.label, need.students) }
                                ?: run { reason = "No room is free"; null }
                        }
                    }
                // Busy slots only grow and every start was already tried, so later sessions of
                // this family cannot fit either; all remaining sessions count as missing.
                if (candidate == null) {
                    // No start held the lesson: the rest of this family is held out too.
                    val blocked = need.sessions - n
                    unplaced.add(Unplaced(need, blocked, reason.ifEmpty { "No free period" }))
                    break
                }
                busy.add(candidate)
                placed.add(candidate)
                usedDays.add(candidate.day)
            }
        }
        // Fixed slots are not part of the plan.
        return Plan(placed.sortedWith(compareBy({ it.day }, { it.start }, { it.label })), unplaced)
    }

    /**
     * Every pair of overlapping slots on the same day that shares a teacher, a non-empty room, or
     * students of different classes.
     */
    fun clashes(slots: List<Slot>): List<Clash> {
        val out = mutableListOf<Clash>()
        val sorted = slots.sortedWith(compareBy({ it.day }, { it.start }, { it.end }, { it.label }))
        for (i in sorted.indices) for (j in i + 1 until sorted.size) {
            val later = sorted[j]; val earlier = sorted[i]
            // Slots are sorted by day then start, so once a later slot is on another day or starts
            // at or after this one's end, no slot after it can overlap this one either.
            if (later.day != earlier.day || later.start >= earlier.end) break
            if (later.teacherId == earlier.teacherId)
                out.add(Clash(Kind.Teacher, earlier, later))
            if (roomKey(later.room).isNotEmpty() && roomKey(later.room) == roomKey(earlier.room))
                out.add(Clash(Kind.Room, earlier, later))
            val shared = later.students.intersect(earlier.students).size
            // Shared students within the same class id, including two null ids, are not a clash.
            if (shared > 0 && later.classId != earlier.classId)
                out.add(Clash(Kind.Students, earlier, later, shared))
        }
        return out
    }

    /** "09:50" to 590 minutes after midnight, tolerating a single-digit hour. */
    fun minutes(hhmm: String): Int? = Regex("""^([01]?\d|2[0-3]):([0-5]\d)$""")
        .matchEntire(hhmm.trim())?.let { it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt() }

    /** 590 to "09:50" */
    fun hhmm(m: Int): String = "%02d:%02d".format(m / 60, m % 60)

    /** Up to [count] periods of [length] minutes from [dayStart], ending the day at midnight. A
     *  period that would overlap a break starts after it. */
    fun periods(dayStart: Int, length: Int, count: Int, breaks: List<Pair<Int, Int>>): List<Pair<Int, Int>> {
        var t = dayStart
        val out = mutableListOf<Pair<Int, Int>>()
        while (out.size < count && t < 24 * 60) {
            // Strict bounds let a period touch a break edge. With periods of 50 from 540 and a
            // break (630, 650), 590 to 640 would overlap, so the next period runs 650 to 700.
            val breaching = breaks.firstOrNull { (from, to) -> t < to && t + length > from }
            if (breaching != null) t = breaching.second
            else { out.add(t to t + length); t += length }
        }
        return out
    }

    /** The school days, their periods and the rooms ([rooms] empty means any lesson fits a room). */
    data class Week(val days: List<Int>, val periods: List<Pair<Int, Int>>, val rooms: List<String>)
}
