package app.momentum.spaces

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The local switch for hiding others' like counts, kept in the app's shared
 * preferences.
 */
object LikeCounts {
    var hideOthers by mutableStateOf(false)
        private set

    private var prefs: SharedPreferences? = null

    fun load(ctx: Context) {
        if (prefs != null) return
        val p = ctx.applicationContext.getSharedPreferences("momentum.counts", 0)
        hideOthers = p.getBoolean("hide-others", false)
        prefs = p
    }

    /** Updates the state at once and persists the choice. */
    fun chooseHideOthers(on: Boolean) {
        hideOthers = on
        prefs?.edit()?.putBoolean("hide-others", on)?.apply()
    }
}
