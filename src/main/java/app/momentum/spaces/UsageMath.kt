/*
 * Accumulates usage milliseconds per local epoch day, splitting each interval at midnights in the
 * given zone, and keeps only the seven days ending on the interval's end day.
 */
package app.momentum.spaces

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object UsageMath {
    const val KEEP_DAYS = 7

    fun add(totals: Map<Long, Long>, startMs: Long, endMs: Long, zone: ZoneId): Map<Long, Long> {
        // Empty or reversed intervals add nothing but still prune old days.
        if (endMs <= startMs) return prune(totals, day(endMs, zone))
        val next = totals.toMutableMap()
        var cursor = startMs
        // Split the interval at local midnights so each day gets its own share.
        while (cursor < endMs) {
            val dayId = day(cursor, zone)
            val nextDay = LocalDate.ofEpochDay(dayId + 1).atStartOfDay(zone).toInstant().toEpochMilli()
            val end = minOf(endMs, nextDay)
            // An interval from 23:30 to 00:30 adds 30 minutes to each of the two days.
            next[dayId] = (next[dayId] ?: 0L) + (end - cursor)
            cursor = end
        }
        return prune(next, day(endMs, zone))
    }

    fun week(totals: Map<Long, Long>, today: Long): List<Pair<Long, Long>> =
        (today - KEEP_DAYS + 1..today).map { it to (totals[it] ?: 0L) }

    fun day(ms: Long, zone: ZoneId): Long = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate().toEpochDay()

    fun short(ms: Long): String {
        val min = (ms / 60_000).coerceAtLeast(0)
        // For 3,900,000 ms: 65 minutes, shown as "1h 05m"; negative input shows "0m".
        return if (min >= 60) "${min / 60}h ${(min % 60).toString().padStart(2, '0')}m" else "${min}m"
    }

    fun prune(totals: Map<Long, Long>, today: Long): Map<Long, Long> =
        totals.filterKeys { it in (today - KEEP_DAYS + 1)..today }
}
