/*
 * Binds one trail MutableState to settingsScreenOpen, giving a function that takes a path string
 * and passes both on.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState

internal class SettingsScreenOpenFunction(private val trailDelegate: MutableState<String>) : (String) -> Unit {
    override operator fun invoke(path: String) = settingsScreenOpen(trailDelegate, path)
}
