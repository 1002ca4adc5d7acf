/*
 * Converts the attendance percent to a progress fraction, where null counts as 0 and 75 gives
 * 0.75.
 */
package app.momentum.spaces

import app.momentum.account.Attendance

internal class PercentProgress(private val summary: Attendance.Summary) : () -> Float {
    override fun invoke(): Float {
        return (summary.percent ?: 0) / 100f
    }
}
