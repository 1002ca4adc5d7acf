package app.momentum.spaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.momentum.account.KeysStayHome

/** A website sign-in code handed to the app (the `approve` extra or a momentum://approve link),
 *  waiting for [KeysStayHomeHost] to open it. */
object ApproveLink {
    private var pending by mutableStateOf<String?>(null)

    /** The code waiting to be opened, or null when none is. */
    val code: String? get() = pending

    /** A link with no code in it is kept as "", which opens the entry with a hint. */
    fun setCode(text: String) {
        pending = KeysStayHome.codeFromLink(text) ?: KeysStayHome.code(text) ?: ""
    }

    /** Hands the waiting code over once. */
    fun take(): String? = pending.also { pending = null }
}
