package app.momentum.spaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One process-wide "which message is being reported" slot, observable by Compose.
 */
internal object ReportMessage {
    /** The message under report, or null when there is none. */
    var target: String? by mutableStateOf(null)
}
