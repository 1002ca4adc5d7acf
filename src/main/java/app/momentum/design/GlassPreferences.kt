/*
 * Stores one boolean flag in private SharedPreferences, reading as false until it has been set.
 * isSolid and setSolid read and write the flag directly. rememberSolid exposes it as compose state
 * that a change listener keeps in step, so a setSolid call recomposes anything observing it.
 */
package app.momentum.design

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Whether the navigation is drawn solid. */
object GlassPreferences {
    private const val FILE = "momentum-display-ui"
    private const val KEY = "solid-navigation"

    fun isSolid(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setSolid(context: Context, value: Boolean) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY, value).apply()
    }

    /** Observes the preference so callers recompose as soon as it flips. */
    @Composable
    fun rememberSolid(): Boolean {
        val context = LocalContext.current
        val prefs = remember(context) {
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        }
        // Seeds the state with the stored value so the first composition is right before any
        // change event arrives.
        val state = remember(prefs) { mutableStateOf(prefs.getBoolean(KEY, false)) }
        DisposableEffect(prefs) {
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == KEY) state.value = prefs.getBoolean(KEY, false)
            }
            prefs.registerOnSharedPreferenceChangeListener(listener)
            // Unregistering on dispose stops the listener from writing into the state after the
            // composable leaves.
            onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        }
        return state.value
    }
}
