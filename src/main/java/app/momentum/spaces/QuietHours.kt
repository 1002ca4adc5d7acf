package app.momentum.spaces

/**
 * Pure quiet-hours math. Times are minute-of-day (`hour*60 + minute`); the window
 * `[fromMin, toMin)` may wrap midnight (22:00–07:00). A zero-length window (`fromMin == toMin`)
 * is "off", not all-day. No state, no Android deps.
 */
object QuietHours {
    /** Whether [minuteOfDay] sits inside the window `[fromMin, toMin)`, wrapping midnight. */
    fun inside(minuteOfDay: Int, fromMin: Int, toMin: Int): Boolean = when {
        // Must come before the wrap branch: with from == to, "min >= from || min < to" would hold
        // for every minute.
        fromMin == toMin -> false                                   // a zero-length window is "off"
        // E.g. 09:00–17:00 is 540 until 1020, so minute 1020 (17:00) is already outside.
        fromMin < toMin -> minuteOfDay in fromMin until toMin
        else -> minuteOfDay >= fromMin || minuteOfDay < toMin       // wraps midnight: 22:00–07:00
    }

    /** Zero-padded `HH:mm` for a minute-of-day. */
    fun label(min: Int): String =
        (min / 60).toString().padStart(2, '0') + ":" + (min % 60).toString().padStart(2, '0')
}
