package app.momentum.spaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-wide mode flags, kept as snapshot state so screens recompose when they change.
 */
object ModeAccess {
    /**
     * Snapshot state; a write recomposes every composable that reads it.
     */
    var hidden by mutableStateOf<Set<String>>(emptySet())
    var minor by mutableStateOf(false)
}
