package app.momentum.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Decides from scroll movement when the Island is hidden and when it comes back.
 */
class IslandScrollState {
    var hidden by mutableStateOf(false)
        private set

    /** Whether the top bar is compact. */
    var compact by mutableStateOf(false)
        private set

    /** Bumped on every scroll movement. */
    var moves by mutableIntStateOf(0)
        private set

    /** Travel accumulated in the current direction. */
    private var travel = 0f

    /** Accumulates travel while the direction holds, restarting it when the direction changes. */
    fun onScroll(deltaY: Float) {
        // A zero delta is neither counted as a move nor treated as a direction change.
        if (deltaY == 0f) return
        moves++
        val downward = deltaY < 0f
        // Same sign adds on, and a reversal restarts from this delta. From -30, a delta of -20
        // reaches -50 and hides; a following +5 gives 5, which does not show.
        travel = if (downward == (travel < 0f)) travel + deltaY else deltaY
        when {
            // Travel between -48 and 16 leaves hidden as it was, so small wobbles never toggle it.
            travel < -HIDE_AFTER_PX -> hidden = true
            travel > SHOW_AFTER_PX -> hidden = false
        }
    }

    /** Brings the Island back and clears accumulated travel. */
    fun show() {
        hidden = false
        travel = 0f
    }

    /** Returns to the initial state. */
    fun reset() {
        compact = false
        show()
    }

    companion object {
        const val HIDE_AFTER_PX = 48f            // this much negative travel hides the Island
        const val SHOW_AFTER_PX = 16f            // this much positive travel shows it again
        const val SHOW_AFTER_STOP_MS = 650L
    }
}
