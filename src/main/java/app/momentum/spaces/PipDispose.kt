package app.momentum.spaces

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class PipDispose(private val activity: Activity) : DisposableEffectResult {

  /**
   * Clears PiP eligibility, control and playing before Pip.update, then restores the window
   * brightness.
   */
  override fun dispose() {
    Pip.setEligible(false);
    Pip.setControl(null);
    Pip.setPlaying(false);
    Pip.update(activity)
    WindowBrightness.reset(activity)
  }
}
