/*
 * Keeps the daily limit, break length and quiet-hours window as observable Compose state, backed
 * by a private SharedPreferences file. load must run first: it opens the file once and copies
 * checked values into state, and until then the choose setters update state but save nothing.
 * Quiet hours are minutes after midnight, wrapped into 0..1439. quietNow rereads the file itself
 * and leaves the range test to QuietHours.
 */
package app.momentum.spaces

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.ZoneId

object TimeLimits {

    /** Possible daily limits, in minutes. */
    val LIMITS = listOf(0, 15, 30, 45, 60, 90, 120)

    /** Possible break lengths, in minutes. */
    val BREAKS = listOf(0, 10, 20, 30)

    var dailyLimitMin by mutableStateOf(0)
        private set

    var breakMin by mutableStateOf(0)
        private set

    var quietOn by mutableStateOf(false)
        private set

    var quietFrom by mutableStateOf(23 * 60)
        private set

    var quietTo by mutableStateOf(7 * 60)
        private set

    private const val FILE = "momentum.time"
    private var prefs: SharedPreferences? = null

    fun load(ctx: Context) {
        // Only the first call reads the file; later calls keep the current state.
        if (prefs != null) return
        val p = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        prefs = p
        val l = p.getInt("limit", 0)
        // A stored value outside LIMITS, such as 50, falls back to 0.
        dailyLimitMin = if (l in LIMITS) l else 0
        val b = p.getInt("break", 0)
        breakMin = if (b in BREAKS) b else 0
        quietOn = p.getBoolean("quiet", false)
        // mod keeps results in 0..1439 even for negatives: -60 becomes 1380.
        quietFrom = p.getInt("quiet-from", 23 * 60).mod(24 * 60)
        quietTo = p.getInt("quiet-to", 7 * 60).mod(24 * 60)
    }

    fun chooseLimit(min: Int) {
        if (min !in LIMITS) return
        dailyLimitMin = min
        // While prefs is still null, the ?. chain skips saving, so the choice lives only in
        // memory.
        prefs?.edit()?.putInt("limit", min)?.apply()
    }

    fun chooseBreak(min: Int) {
        if (min !in BREAKS) return
        breakMin = min
        prefs?.edit()?.putInt("break", min)?.apply()
    }

    fun chooseQuiet(on: Boolean) {
        quietOn = on
        prefs?.edit()?.putBoolean("quiet", on)?.apply()
    }

    fun chooseQuietFrom(min: Int) {
        quietFrom = min.mod(24 * 60)
        prefs?.edit()?.putInt("quiet-from", quietFrom)?.apply()
    }

    fun chooseQuietTo(min: Int) {
        quietTo = min.mod(24 * 60)
        prefs?.edit()?.putInt("quiet-to", quietTo)?.apply()
    }

    /**
     * Whether quiet mode is on and the given time falls inside the quiet
     * hours. Reads the persisted settings directly, so it works before
     * anything has called [load].
     */
    fun quietNow(ctx: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        val p = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        if (!p.getBoolean("quiet", false)) return false
        // Converts to local wall-clock time, so the window follows the device's time zone.
        val now = Instant.ofEpochMilli(nowMs).atZone(ZoneId.systemDefault()).toLocalTime()
        return QuietHours.inside(
            now.hour * 60 + now.minute,
            p.getInt("quiet-from", 23 * 60).mod(24 * 60),
            p.getInt("quiet-to", 7 * 60).mod(24 * 60),
        )
    }
}
