package app.momentum.spaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

/**
 * The reader's visibility state.
 */
class LibraryViewModel : ViewModel() {
    /** True while the reader covers the launcher. */
    var visible by mutableStateOf(false)
        private set

    fun open() {
        if (LibraryWeb.available) visible = true
    }

    /** Hides the reader. */
    fun close() {
        visible = false
    }
}
