package app.momentum.spaces

import android.graphics.Color
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

/**
 * Applies the system-bar style of the effective theme (light/dark) to both
 * the status bar and the navigation bar.
 */
internal class EdgeToEdgeStyleAction(
    private val dark: Boolean,
    private val activity: MainActivity,
) {
    fun run() {
        val style =
            if (dark) {
                // dark() takes one scrim and light() takes a scrim plus a dark scrim; all are
                // transparent so content draws behind both bars.
                SystemBarStyle.dark(Color.TRANSPARENT)
            } else {
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
            }
        // Passing the same style to both bars keeps status and navigation icons matched to one
        // theme.
        activity.enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
    }
}
