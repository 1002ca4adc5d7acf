package app.momentum.account

/**
 * The pure rules behind the student's schedule.
 *
 * Plain Kotlin with no UI and no clock. It answers the questions a timetable
 * raises once it is more than one row per day:
 *
 *  - what is on NOW, what is NEXT, and where are the FREE gaps between lessons;
 *  - what does the DAY look like: taught minutes, first to last;
 *  - which classes CLASH (two lessons overlapping in time);
 *  - and a WEEK-AT-A-GLANCE grid, with a colour per subject that is stable
 *    across renders.
 *
 * Every function takes its `now` explicitly.
 */
object Agenda {

    /** A row in the day, in position order: either a lesson or the gap before one. */
    sealed interface Row {
        val start: Int
        val end: Int
    }

    /**
     * Where a lesson stands relative to the current minute. [Done] and [Now]
     * are the past and present; [Next] is the first lesson still to start;
     * [Later] is everything else; [Plain] is used when no minute is given.
     */
    enum class State { Done, Now, Next, Later, Plain }

    /**
     * One lesson as it sits in the day.
     *
     * [clash] is TRUE when another lesson in the same day overlaps it in time.
     */
    data class Class(
        val lesson: Today.Lesson,
        val state: State,
        val clash: Boolean,
    ) : Row {
        override val start get() = lesson.start
        override val end get() = lesson.end
    }

    /**
     * A gap between two lessons.
     *
     * The measure is [minutes].
     */
    data class Free(
        override val start: Int,
        override val end: Int,
    ) : Row {
        val minutes: Int get() = end - start
    }

    /**
     * One school day, fully analysed.
     *
     * @param rows      the day in position order, with the gaps between lessons
     *                  made explicit so they can be drawn and counted.
     * @param now       the lessons on RIGHT NOW — usually one; two when classes
     *                  clash. Empty outside lesson hours and when [minute] is null.
     * @param next      the first lesson that has not started, or null if the day
     *                  is done or [minute] is null.
     * @param nextIn    minutes until [next] begins.
     * @param freeNow   the gap the current minute sits in, or null if there is none.
     * @param minute    the minute this was computed at, or null for a cold read.
     */
    data class Day(
        val rows: List<Row>,
        val now: List<Today.Lesson>,
        val next: Today.Lesson?,
        val nextIn: Int?,
        val freeNow: Free?,
        val minute: Int?,
    ) {
        val classes: List<Today.Lesson> get() = rows.filterIsInstance<Class>().map { it.lesson }
        val first: Int? get() = classes.minOfOrNull { it.start }
        val last: Int? get() = classes.maxOfOrNull { it.end }

        /** True when [minute] falls before the first lesson of an existing day. */
        val beforeFirst: Boolean get() = minute != null && first != null && minute < first!!

        /**
         * True when the day is over.
         *
         * False when there is NO day — [last] is null then, so [minute] is
         * never `>=` it: an empty day is not a finished day.
         */
        val afterLast: Boolean get() = minute != null && last != null && minute >= last!!

        /**
         * Minutes of actual lesson time today — gaps excluded, overlaps counted
         * ONCE rather than twice.
         */
        val taught: Int get() {
            var sum = 0
            // Starting below zero lets a lesson that begins at minute 0 count in full.
            var cursor = -1
            for (c in rows.filterIsInstance<Class>()) {
                // Rows hold lessons in start order, so cursor is the furthest end seen so far and
                // only the part past it counts. For 540–600 and 570–630 that gives 60 + 30 = 90
                // minutes.
                if (c.end > maxOf(c.start, cursor)) sum += c.end - maxOf(c.start, cursor)
                cursor = maxOf(cursor, c.end)
            }
            return sum
        }
    }

    /**
     * A gap is only worth drawing when it is this long.
     */
    const val MIN_GAP = 10

    /** Order lessons the way they happen: by start, then by end, then by name, then by id. */
    fun sorted(lessons: List<Today.Lesson>): List<Today.Lesson> =
        lessons.sortedWith(
            compareBy({ it.start }, { it.end }, { it.subject.lowercase() }, { it.id }),
        )

    /**
     * Analyse one day.
     *
     * [minute] is "minutes since midnight" on this day's clock, so the function
     * takes no opinion about what TIME it is. Passing null asks "what does this
     * day look like?" rather than "what is happening now".
     */
    fun day(lessons: List<Today.Lesson>, day: Int, minute: Int?): Day {
        // Lessons whose end is not after their start are dropped, along with other days.
        val ordered = sorted(lessons.filter { it.day == day && it.end > it.start })

        // Intervals are half-open: a lesson ending at m is no longer on, which matches Done below.
        val now = minute?.let { m -> ordered.filter { it.start <= m && m < it.end } }.orEmpty()
        val next = minute?.let { m -> ordered.firstOrNull { it.start > m } }

        val rows = buildList {
            var cursor: Int? = null
            for (l in ordered) {
                // Gaps shorter than MIN_GAP are not drawn, and their minutes never become a Free
                // row.
                if (cursor != null && l.start - cursor!! >= MIN_GAP) {
                    add(Free(cursor!!, l.start))
                }
                val state = when {
                    minute == null -> State.Plain
                    l.end <= minute -> State.Done
                    l.start <= minute -> State.Now
                    // Identity, not equality, so only the one instance picked as next is marked
                    // Next; a lesson that starts at the same minute stays Later.
                    l === next -> State.Next
                    else -> State.Later
                }
                // A clash means two lessons in force at the same moment. Lessons
                // that merely touch (one ends as the next starts) do not clash.
                val clash = ordered.any { o -> o !== l && o.start < l.end && l.start < o.end }
                add(Class(l, state, clash))
                // Keep the furthest end rather than the last lesson's end, so a lesson nested
                // inside a longer one opens no false gap. With 540–660, then 560–580, then 670,
                // the gap runs 660–670.
                cursor = maxOf(cursor ?: l.end, l.end)
            }
        }

        // Only drawn gaps count, so a minute inside a gap shorter than MIN_GAP gives null here.
        val free = minute?.let { m -> rows.filterIsInstance<Free>().firstOrNull { it.start <= m && m < it.end } }

        // next is non-null only when minute is, so the `!!` cannot fail.
        return Day(rows, now, next, next?.let { it.start - minute!! }, free, minute)
    }

    /**
     * The weekdays the grid and the day header offer tabs for: Mon..Sat, plus
     * Sunday only when some lesson falls on it.
     */
    fun days(lessons: List<Today.Lesson>): List<Int> =
        (1..6).toList() + if (lessons.any { it.day == 7 }) listOf(7) else emptyList()

    /**
     * The tab to open on: today when it is among [days], otherwise the first
     * of [days].
     */
    fun defaultDay(today: Int, days: List<Int>): Int =
        if (today in days) today else days.first()

    /**
     * The week as a grid: which times have anything in them, grouped by day and
     * start, so two classes in one slot stack in the cell together.
     *
     * Rows are the DISTINCT start times, not a fixed clock.
     */
    fun grid(lessons: List<Today.Lesson>, days: List<Int>): Grid {
        // Same filter as day, so the grid and the day view agree on which lessons exist.
        val ordered = sorted(lessons.filter { it.day in days && it.end > it.start })
        return Grid(
            days = days,
            times = ordered.map { it.start }.distinct().sorted(),
            cells = ordered.groupBy { it.day to it.start },
        )
    }

    data class Grid(
        val days: List<Int>,
        val times: List<Int>,
        /** (day, startMinute) → the lessons in that cell, already in order. */
        val cells: Map<Pair<Int, Int>, List<Today.Lesson>>,
    )

    /**
     * Assign palette indices to a set of subjects.
     *
     * Every key starts at its HASH slot, so the same subject takes the same
     * slot regardless of the other keys; collisions are then resolved by
     * shifting to the next free slot, with keys taken in sorted order.
     *
     * If there are more keys than slots there is no collision-free answer;
     * once every slot is taken the rest fall on their hash.
     *
     * @return subject → palette index, for every key given.
     */
    fun colours(keys: Collection<String>, count: Int): Map<String, Int> {
        require(count > 0)
        val taken = mutableSetOf<Int>()
        val out = LinkedHashMap<String, Int>()
        /**
         * Sorting makes collision shifts independent of input order. Without distinct, a repeated
         * key would collide with itself.
         */
        for (k in keys.distinct().sorted()) {
            // Unsigned modulo keeps the slot in 0 until count; require above rules out dividing by
            // zero.
            var slot = (hash(k) % count.toUInt()).toInt()
            // Once every slot is taken, probing would loop forever, so the rest keep their hash
            // slot.
            if (taken.size < count) {
                while (slot in taken) slot = (slot + 1) % count
            }
            taken.add(slot)
            out[k] = slot
        }
        return out
    }

    /**
     * FNV-1a over the UTF-8 bytes, unsigned throughout.
     */
    private fun hash(s: String): UInt {
        var h = 0x811c9dc5u
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // The mask drops the sign extension of negative bytes, so non-ASCII bytes feed in as
            // 128–255.
            h = h xor (b.toUInt() and 0xffu)
            // UInt multiplication wraps modulo 2^32, as FNV-1a expects.
            h *= 0x01000193u
        }
        return h
    }
}
