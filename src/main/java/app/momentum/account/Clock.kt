package app.momentum.account

/** Clock formatting: times are held as minutes-since-midnight and shown in 12-hour AM/PM.
 *  Every minute value goes through [time]/[range], and free text is bridged by [inText],
 *  which only touches times left in 24-hour form. */
object Clock {
    /**
     * Wraps any minute count into 0..1439, so -30 becomes 1410, shown as 11:30 PM.
     */
    private fun norm(m: Int) = ((m % 1440) + 1440) % 1440
    private fun half(m: Int) = if (norm(m) < 720) "AM" else "PM"
    /**
     * Hours 0 and 12 both print as 12; 845 minutes gives "2:05".
     */
    private fun clock(m: Int) = norm(m).let { "${(it / 60).mod(12).let { h -> if (h == 0) 12 else h }}:%02d".format(it % 60) }

    /** "2:05 PM". */
    fun time(m: Int): String = "${clock(m)} ${half(m)}"

    /** An "HH:MM" string → "2:05 PM"; an invalid one passes through untouched. */
    fun time(hhmm: String): String =
        Timetable.minutes(hhmm.take(5))?.let(::time) ?: hhmm

    /** "9–9:50 AM" / "11:30 AM–1 PM": the start loses its suffix when the span doesn't cross noon. */
    fun range(start: Int, end: Int): String =
        if (half(start) == half(end) && norm(start) <= norm(end)) "${clock(start)}–${clock(end)} ${half(end)}"
        else "${time(start)}–${time(end)}"

    private val T = """([01]?\d|2[0-3]):([0-5]\d)(?::[0-5]\d)?"""
    private val RANGE = Regex("""\b$T\s*[–-]\s*$T\b""")
    private val ONE = Regex("""\b$T\b""")

    /** Leave a string that already has AM/PM alone, else bridge its 24-hour times.
     *  Ranges are converted first and stashed behind placeholders, so single times are matched
     *  only afterwards and a converted range never re-converts. */
    fun inText(text: String): String {
        // Text already carrying AM or PM is returned unchanged.
        if (Regex("""\b[AP]M\b""").containsMatchIn(text)) return text
        val stash = mutableListOf<String>()
        val ranged = RANGE.replace(text) {
            // Seconds, if present, are matched but dropped.
            val (a, b) = it.destructured.let { (ha, ma, hb, mb) -> ha.toInt() * 60 + ma.toInt() to hb.toInt() * 60 + mb.toInt() }
            stash += range(a, b)
            "\u0000${stash.size - 1}\u0000"
        }
        // Placeholders hold no colon, so ONE cannot match inside them.
        val smoothed = ONE.replace(ranged) { time(it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt()) }
        return Regex("""\u0000(\d+)\u0000""").replace(smoothed) { stash[it.groupValues[1].toInt()] }
    }

    /** Parses "9:30am", "9 p.m." and the like into minutes; an hour outside 1..12 gives null. */
    fun parse(text: String): Int? {
        val s = text.trim().lowercase()
            .replace(".", "")
        // Dots are stripped first, so "p.m." arrives as "pm"; the trailing m is optional.
        Regex("""^(\d{1,2})(?::([0-5]\d))?\s*([ap])m?$""").matchEntire(s)?.let { m ->
            val h = m.groupValues[1].toInt()
            val mi = m.groupValues[2].ifEmpty { "0" }.toInt()
            if (h !in 1..12) return null
            // 12 AM maps to 0 and 12 PM to 720; "9:30pm" gives 21*60+30 = 1290.
            return ((h % 12) + if (m.groupValues[3] == "p") 12 else 0) * 60 + mi
        }
        // Otherwise fall back to 24-hour parsing.
        return Timetable.minutes(s)
    }
}
