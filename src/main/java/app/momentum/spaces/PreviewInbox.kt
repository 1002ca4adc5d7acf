package app.momentum.spaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// A preview waiting to be opened; held here until it is consumed.
object PreviewInbox {
    /**
     * Observable Compose state, where null means nothing is waiting.
     */
    var pending by mutableStateOf<PreviewSource?>(null)
}
