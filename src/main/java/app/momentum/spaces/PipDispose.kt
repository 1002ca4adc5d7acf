/*
 * Clears the shared Pip flags and control when the Compose effect is disposed, calls Pip.update
 * only after clearing, then resets window brightness.
 */
package app.momentum.spaces

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class PipDispose(private val activity: Activity) : DisposableEffectResult {

  override fun dispose() {
    Pip.eligible = false
    Pip.control = null
    Pip.playing = false
    Pip.update(activity)
    WindowBrightness.reset(activity)
  }
}
