package app.momentum.spaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A snapshot-state holder for the current [ReelActions].
 */
class ReelActionsHost {
    /**
     * Assigning this recomposes its readers, and null leaves no actions to render.
     */
    var current: ReelActions? by mutableStateOf(null)
}
