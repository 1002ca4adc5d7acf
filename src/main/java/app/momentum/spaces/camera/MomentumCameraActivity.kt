/*
 * Reads camera options from the launching intent, picks light or dark from the stored theme
 * setting, and shows the camera flow in the app theme. On finish, a non-null result is turned into
 * an intent and returned as RESULT_OK, a null one as RESULT_CANCELED, and the activity closes
 * either way.
 */
package app.momentum.spaces.camera

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import app.momentum.design.Lang
import app.momentum.design.MomentumTheme
import app.momentum.spaces.SwitcherSettings

/**
 * Hosts the camera flow as a self-contained activity that returns a typed
 * result via the standard result machinery.
 */
class MomentumCameraActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Lang.init(this)
    // Read once per creation, outside composition, so every recomposition sees the same options.
    val options = CameraOptions.from(intent)

    setContent {
      val switchers = remember { SwitcherSettings(applicationContext) }
      val theme = switchers.theme
      // Values other than "light" or "dark" follow the system setting.
      val dark = when (theme) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
      }
      // System bars follow the theme, or stay dark while the camera asks for it.
      val darkBars = dark || CameraBars.onDark
      // Keyed on darkBars, so the transparent bar styling is reapplied only when that flag flips.
      LaunchedEffect(darkBars) {
        val style = if (darkBars) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
        enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
      }

      MomentumTheme(dark, reduceMotion = switchers.reduceMotion) {
        CameraFlow(
          options = options,
          finish = { result ->
            if (result != null) {
              val intentOut = result.shareable(this).toIntent()
              setResult(RESULT_OK, intentOut)
            } else setResult(RESULT_CANCELED)
            finish()
          },
        )
      }
    }
  }
}
