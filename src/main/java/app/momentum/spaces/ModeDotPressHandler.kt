package app.momentum.spaces

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Watches one press on the dot. Letting go within the hold time is a tap; holding past it, or
 * sliding off the dot, opens the ring and following the finger selects. Lifting then switches to
 * the mode under the finger, or taps the dot if the press stayed put and was quick.
 */
internal class ModeDotPressHandler(
    private val state: SwitcherState,
    private val slop: Float,
    private val pressedDelegate: MutableState<Boolean>,
    private val latestSettingsDelegate: State<SwitcherSettings>,
    private val latestTapDelegate: State<() -> Unit>,
    private val latestOpenDelegate: State<() -> Unit>,
    private val haptics: HapticFeedback,
    private val latestModeDelegate: State<String>,
    private val latestSwitchDelegate: State<(String) -> Unit>,
) {
    suspend fun AwaitPointerEventScope.handle() {
        // Accepts the press even if a child already consumed the down, so a consumed down still
        // starts a press here.
        val down = awaitFirstDown(requireUnconsumed = false)
        // We take over from here.
        down.consume()
        // Local positions are mapped to root coordinates through the dot's centre, fixed at press time.
        val centre = Offset(size.width / 2f, size.height / 2f)
        val origin = state.dotCentreRoot - centre
        val rootOf = { local: Offset -> origin + local }
        state.press(rootOf(down.position))
        pressedDelegate.value = true

        // Taken from the down event so the fast-tap check on lift measures the whole press, hold
        // time included.
        val pressedAt = down.uptimeMillis
        // Within the hold time the press either comes up (a tap), is cancelled, or slides off the dot.
        val early = withTimeoutOrNull(latestSettingsDelegate.value.holdMs) {
            while (true) {
                // The pointer dropped out of the event, so the press ended without a lift.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull "cancel"
                if (!change.pressed) {
                    val consumed = change.isConsumed
                    change.consume()
                    // Already consumed elsewhere: not a tap.
                    return@withTimeoutOrNull if (consumed) "cancel" else "up"
                }
                state.follow(rootOf(change.position))
                if ((change.position - down.position).getDistance() > slop) {
                    // Sliding off the dot opens the ring before the hold time is up.
                    change.consume()
                    return@withTimeoutOrNull "move"
                }
            }
            // Only there to give the block a type. On timeout withTimeoutOrNull also gives null,
            // which means held past the hold time.
            @Suppress("UNREACHABLE_CODE") null
        }
        if (early == "up") {
            pressedDelegate.value = false
            state.release()
            latestTapDelegate.value()
            return
        }
        if (early == "cancel") { pressedDelegate.value = false; state.release(); return }

        // Held past the hold time or slid off the dot: open the ring.
        val tuning = latestSettingsDelegate.value
        latestOpenDelegate.value()
        state.open(tuning.style, tuning.favourites, tuning.left)
        buzz(HapticFeedbackType.LongPress)

        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            if (change == null) {
                // Cancelled under us: collapse silently rather than switching mode by accident.
                state.close()
                pressedDelegate.value = false
                state.release()
                return
            }
            // Read before our own consume, so a lift another handler already took switches
            // nothing.
            val consumed = change.isConsumed
            change.consume()
            if (!change.pressed) {
                val chosen = if (consumed) null else state.hot
                // For example, down at 1000 ms and up at 1300 ms is 300 ms, under 320, so fast.
                val fast = change.uptimeMillis - pressedAt < 320L
                val wandered = state.moved
                state.close()
                if (!consumed) {
                    // A press that went nowhere and came up fast is a tap after all.
                    if (!wandered && fast) latestTapDelegate.value()
                    else if (chosen != null && chosen != latestModeDelegate.value) {
                        buzz(HapticFeedbackType.Confirm)
                        latestSwitchDelegate.value(chosen)
                    }
                }
                pressedDelegate.value = false
                state.release()
                return
            }
            if (state.track(rootOf(change.position), slop)) {
                buzz(HapticFeedbackType.SegmentTick)
            }
        }
    }

    private fun buzz(type: HapticFeedbackType) {
        haptics.performHapticFeedback(type)
    }
}
