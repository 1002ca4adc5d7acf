package app.momentum.spaces

/**
 * The pure rules of the per-user My Uni PIN lock, with no Android or crypto
 * types: PIN checks, lockout waits, grace periods and the countdown text.
 */
object MyUniLockPolicy {
    /** Numeric PIN bounds. */
    const val MIN_DIGITS = 4
    const val MAX_DIGITS = 8

    /**
     * Why [pin] can't be used, or null when it can: it must be 4 to 8 digits,
     * not one digit repeated and not a straight run up or down like 1234.
     */
    fun pinProblem(pin: String): String? {
        if (pin.length !in MIN_DIGITS..MAX_DIGITS)
            return "Use $MIN_DIGITS to $MAX_DIGITS digits."
        // Only ASCII '0'..'9' pass, so other Unicode digits are refused with the same message as a
        // wrong length.
        if (!pin.all { it in '0'..'9' })
            return "Use $MIN_DIGITS to $MAX_DIGITS digits."
        if (pin.all { it == pin[0] })
            return "Pick a PIN that's harder to guess, not one digit repeated."
        // Runs only count with a step of exactly one: "1234" gives {1} and "9876" gives {-1}, but
        // "2468" gives {2} and "8901" gives {1, -9}, and both pass.
        val diffs = pin.zipWithNext { a, b -> b - a }.toSet()
        if (diffs == setOf(1) || diffs == setOf(-1))
            return "Pick a PIN that's harder to guess, not a run like 1234."
        return null
    }

    /** Wait before the next attempt after [failures] failures: none below 5,
     *  then 30 s → 1 min → 5 min → 15 min → 1 h from the 9th on. */
    fun waitAfter(failures: Int): Long = when {
        // Failures 1 to 4 cost nothing. From the 5th on, each failure sets a wait.
        failures < 5 -> 0L
        failures == 5 -> 30_000L
        failures == 6 -> 60_000L
        failures == 7 -> 5 * 60_000L
        failures == 8 -> 15 * 60_000L
        else -> 60 * 60_000L
    }

    /** After this many failures the PIN is no longer enough and the password
     *  is asked for. */
    const val PASSWORD_AFTER = 10

    /** Grace for leaving the app in the background. */
    const val BACKGROUND_GRACE_MS = 60_000L

    /** Grace for being away. */
    const val AWAY_GRACE_MS = 5 * 60_000L

    /** "m:ss" under an hour, "h:mm:ss" past it. */
    fun clock(ms: Long): String {
        val total = (ms + 999L) / 1000            //ceil: a visibly-zero wait never lingers
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // Example: 61_001 ms rounds up to 62 s, which gives "1:02". 3_661_000 ms gives "1:01:01".
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /**
     * At 10 or more failures the wait has also reached the 1 h maximum.
     */
    fun needsPassword(failures: Int): Boolean = failures >= PASSWORD_AFTER

    /**
     * Milliseconds left on a wait ending at [until] ms, clamped between zero
     * and [waitAfter] for [failures], so a clock jump can't stretch the wait
     * past the policy or below zero.
     */
    fun remaining(now: Long, until: Long, failures: Int): Long =
        (until - now).coerceIn(0L, waitAfter(failures))

    /** Whether an away-start stamp [since] has aged past [graceMs]; no stamp
     *  never expires. */
    fun expired(since: Long?, now: Long, graceMs: Long): Boolean =
        since != null && now - since > graceMs
}
