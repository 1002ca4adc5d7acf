package app.momentum.spaces

import app.momentum.account.ModeHome

/** The home plus its loading and error flags. */
data class ModeState(
    val home: ModeHome? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
