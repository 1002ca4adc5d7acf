package app.momentum.spaces

object Nudges {
    /** A pause of this long or more ends the session. */
    const val SESSION_GAP_MS = 5 * 60_000L

    enum class Kind { LIMIT, BREAK }

    /**
     * The nudge due now, if any. The daily limit comes first: once [todayMs]
     * reaches [limitMin] minutes, unless it was already shown [today].
     * Otherwise a break once [breakMin] minutes of the session have passed
     * since [breakAckMs]. A zero limit or break turns that nudge off.
     */
    fun due(
        todayMs: Long,
        today: Long,
        limitMin: Int,
        limitShownDay: Long,
        sessionMs: Long,
        breakMin: Int,
        breakAckMs: Long,
    ): Kind? {
        // The limit returns before the break is checked, so one call never reports both.
        if (limitMin > 0 && todayMs >= limitMin * 60_000L && limitShownDay != today) {
            return Kind.LIMIT
        }
        // Both values are session time. With breakMin 20 and an ack at 0, the break is due at
        // sessionMs 1_200_000.
        if (breakMin > 0 && sessionMs - breakAckMs >= breakMin * 60_000L) {
            return Kind.BREAK
        }
        return null
    }

    /**
     * Whether [nowMs] still belongs to the session that stopped at
     * [lastStopMs], i.e. less than [SESSION_GAP_MS] later.
     */
    fun sameSession(lastStopMs: Long, nowMs: Long): Boolean =
        lastStopMs > 0 && nowMs >= lastStopMs && nowMs - lastStopMs < SESSION_GAP_MS
}
