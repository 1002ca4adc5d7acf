package app.momentum.spaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The shell's current position and what a pick does, published upward.
 */
class TabletNav {
    /** The current mode, or blank before one is set. */
    var modeId by mutableStateOf("")

    /** Whether the inbox is showing. */
    var inInbox by mutableStateOf(false)

    /** Whether workspace settings are open. */
    var settingsOpen by mutableStateOf(false)

    /** Whether the shell chrome is shown. */
    var chrome by mutableStateOf(true)

    /**
     * Callbacks default to no-ops, so picks made before the shell wires them do nothing.
     */
    var onMode: (String) -> Unit = {}
    var onInbox: () -> Unit = {}
    /**
     * Unlike the other callbacks, this one can be null, so callers can tell it apart from a no-op.
     */
    var onSearch: (() -> Unit)? = null
    var onSettings: () -> Unit = {}
    var onProfile: () -> Unit = {}
}
