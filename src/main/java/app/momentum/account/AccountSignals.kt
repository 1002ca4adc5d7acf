package app.momentum.account

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

// Server enforcement signals that account features react to: forced password reset,
// post/messaging pause, minor lock. Process-wide so every screen sees the same state.
object AccountSignals {
    const val POST = "post"
    const val MESSAGE = "message"
    const val UNTIL_LIFTED = Long.MAX_VALUE

    val resetRequired = MutableStateFlow(false)
    val minorLocked = MutableStateFlow(false)
    val paused = MutableStateFlow<Map<String, Long>>(emptyMap()) // kind → epoch-millis end

    // The phrase the server pause notice contains, exact to the minute it names.
    private val PAUSE = Regex("^(Posting|Messaging) is paused on your account until (?:(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}) UTC|Momentum lifts it)\\.$")
    private val UTC_MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    // Translation hook; by default it only fills the {n} placeholders.
    var words: (String, Array<out Any?>) -> String = { source, args ->
        var text = source
        args.forEachIndexed { index, value -> text = text.replace("{$index}", "$value") }
        text
    }

    /** Turns a server refusal into a CoreError, recording the account signals it carries. */
    fun refusal(
        status: Int,
        message: String,
        code: String?,
    ): CoreError {
        val codeClean = code?.ifBlank { null }?.takeIf { it != "null" }
        if (codeClean == "password_reset_required") resetRequired.value = true
        if (codeClean == "minor_locked") minorLocked.value = true
        if (status == 403) {
            parsePause(message)?.let { (kind, until) ->
                paused.value = paused.value + (kind to until)
                return CoreError(status, pauseText(kind, until), codeClean ?: if (kind == POST) "posting_paused" else "messaging_paused")
            }
        }
        return CoreError(status, message, codeClean)
    }

    // Reads the kind and the UTC end minute from a pause notice; no minute means until lifted.
    fun parsePause(message: String): Pair<String, Long>? {
        val hit = PAUSE.matchEntire(message.trim()) ?: return null
        val kind = if (hit.groupValues[1] == "Posting") POST else MESSAGE
        val minute = hit.groupValues[2].ifEmpty { null }
        val until =
            minute?.let {
                runCatching { LocalDateTime.parse(it, UTC_MINUTE).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull() ?: UNTIL_LIFTED
            } ?: UNTIL_LIFTED
        return kind to until
    }

    /** Active pause end for [kind]; a timed pause counts as over one minute past its end. */
    fun pausedUntil(
        kind: String,
        now: Long = System.currentTimeMillis(),
    ): Long? {
        val until = paused.value[kind] ?: return null
        return if (until != UNTIL_LIFTED && now >= until + 60_000L) null else until
    }

    fun lift(kind: String) {
        paused.value = paused.value - kind
    }

    /** Resets all signals. */
    fun clear() {
        resetRequired.value = false
        paused.value = emptyMap()
        minorLocked.value = false
    }

    fun pauseText(
        kind: String,
        until: Long,
    ): String =
        if (kind == POST) {
            if (until == UNTIL_LIFTED) {
                words("Posting is paused on your account until Momentum lifts it. You can still read and browse.", emptyArray())
            } else {
                words("Posting is paused on your account until {0}. You can still read and browse.", arrayOf(localTime(until)))
            }
        } else {
            if (until == UNTIL_LIFTED) {
                words("Messaging is paused on your account until Momentum lifts it. You can still read your chats.", emptyArray())
            } else {
                words("Messaging is paused on your account until {0}. You can still read your chats.", arrayOf(localTime(until)))
            }
        }

    // Formats a moment in the given zone and locale.
    fun localTime(
        at: Long,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String =
        DateTimeFormatter
            .ofPattern("d MMM, h:mm a", locale)
            .format(Instant.ofEpochMilli(at).atZone(zone))
}
