package app.momentum.spaces.camera

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the system bars are drawn over a dark background. */
internal object CameraBars {
    /**
     * Compose state, so composables that read it recompose when it changes.
     */
    var onDark by mutableStateOf(true)
}
