/*
 * Accumulates foreground time. start opens a segment, tick folds the elapsed span into per-day
 * totals and the session counter through UsageMath and persists them, and stop banks the last
 * segment and records the stop time. load must run first, because start returns early while
 * preferences are unset. The public counters are Compose state, so readers recompose when they
 * change. due hands the counters to Nudges, and dismiss stores the acknowledgement values that due
 * passes back in.
 */
package app.momentum.spaces

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.time.ZoneId

/**
 * Usage clock. Tracks foreground time per day and for the current session, persists it on-device
 * in shared preferences, and reports which nudge is due.
 */
object UsageClock {
  private var prefs: SharedPreferences? = null
  private const val FILE = "momentum.usage"

  /** day -> foreground millis */
  var totals: Map<Long, Long> by mutableStateOf(emptyMap())
    private set

  var sessionMs: Long by mutableLongStateOf(0)
    private set

  var breakAckMs: Long by mutableLongStateOf(0)
    private set

  /** day a daily-limit nudge was last dismissed */
  var limitShownDay: Long by mutableLongStateOf(-1)
    private set

  private var since: Long? = null
  private val zone get() = ZoneId.systemDefault()

  fun load(ctx: Context) {
    // Loads only once, so a second call keeps the in-memory state instead of re-reading storage.
    if (prefs != null) return
    prefs = ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    // Stored as comma-separated day:millis pairs. An empty string splits into one blank entry that
    // fails the size check, which gives an empty map. A non-numeric millis value becomes 0.
    val raw = prefs!!.getString("days", "")!!
    totals =
        raw.split(',')
            .mapNotNull {
              val kv = it.split(':')
              if (kv.size != 2) null else kv[0].toLongOrNull()?.let { d -> d to (kv[1].toLongOrNull() ?: 0L) }
            }
            .toMap()
    limitShownDay = prefs!!.getLong("limit-shown", -1)
  }

  /** Resume the persisted session if it is still the same session, otherwise start a fresh one. */
  fun start(now: Long = System.currentTimeMillis()) {
    // A segment is already open, and resetting since here would drop its unbanked time.
    if (since != null) return
    val p = prefs ?: return
    val lastStop = p.getLong("last-stop", 0)
    if (!Nudges.sameSession(lastStop, now)) {
      sessionMs = 0
      breakAckMs = 0
    } else {
      sessionMs = p.getLong("session", 0)
      // Clamped so the acknowledged mark never exceeds the restored session; for example, a stored
      // 900000 against a session of 600000 becomes 600000.
      breakAckMs = p.getLong("break-ack", 0).coerceAtMost(sessionMs)
    }
    since = now
  }

  /** Fold elapsed time since the last tick/start into totals+session, then persist. */
  fun tick(now: Long = System.currentTimeMillis()) {
    val s = since ?: return
    // Skips a clock that did not advance or went backwards, so no negative span is added.
    if (now <= s) return
    totals = UsageMath.add(totals, s, now, zone)
    sessionMs += now - s
    // Moving since forward means each millisecond is counted only once across repeated ticks.
    since = now
    save(now)
  }

  /** Bank the segment and close the session. */
  fun stop(now: Long = System.currentTimeMillis()) {
    tick(now)
    since = null
    prefs?.edit()?.putLong("last-stop", now)?.apply()
  }

  fun today(now: Long = System.currentTimeMillis()) = UsageMath.day(now, zone)

  fun todayMs(now: Long = System.currentTimeMillis()) = totals[today(now)] ?: 0L

  fun week(now: Long = System.currentTimeMillis()) = UsageMath.week(totals, today(now))

  fun due(now: Long = System.currentTimeMillis()): Nudges.Kind? =
      Nudges.due(
          todayMs = todayMs(now),
          today = today(now),
          limitMin = TimeLimits.dailyLimitMin,
          limitShownDay = limitShownDay,
          sessionMs = sessionMs,
          breakMin = TimeLimits.breakMin,
          breakAckMs = breakAckMs,
      )

  fun dismiss(kind: Nudges.Kind, now: Long = System.currentTimeMillis()) {
    when (kind) {
      Nudges.Kind.LIMIT -> {
        limitShownDay = today(now)
        prefs?.edit()?.putLong("limit-shown", limitShownDay)?.apply()
      }
      Nudges.Kind.BREAK -> {
        // Marks the current session length as acknowledged, so due measures break time from this
        // point.
        breakAckMs = sessionMs
        prefs?.edit()?.putLong("break-ack", breakAckMs)?.apply()
      }
    }
  }

  /**
   * Rewrites the whole day map on every tick, and also writes last-stop, so start finds a recent
   * stop time even if stop was never called.
   */
  private fun save(now: Long) {
    prefs
        ?.edit()
        ?.putString("days", totals.entries.joinToString(",") { "${it.key}:${it.value}" })
        ?.putLong("session", sessionMs)
        ?.putLong("break-ack", breakAckMs)
        ?.putLong("last-stop", now)
        ?.apply()
  }
}
