package app.momentum.spaces

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.remember
import app.momentum.design.Lang
import app.momentum.design.MomentumTheme

/**
 * Configuration screen for a placed Modes widget, opened straight on the picker.
 *
 * Theme follows the user's [SwitcherSettings] override first, then the system dark mode.
 */
class ModesWidgetConfigActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancel unless the user saves, so backing out doesn't bind an unconfigured widget.
        setResult(RESULT_CANCELED)
        Lang.init(this)
        // A missing intent or extra yields 0, the invalid widget id, which is rejected below.
        val id = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) ?: 0
        val manager = AppWidgetManager.getInstance(this)
        // A lookup that throws becomes null, which fails the provider check below and closes the
        // screen.
        val info = runCatching { manager.getAppWidgetInfo(id) }.getOrNull()
        // Only configure a valid id that belongs to this activity's own widget provider.
        if (id == 0 || info?.provider != ComponentName(this, ModesWidgetProvider::class.java)) {
            finish()
            return
        }
        enableEdgeToEdge()
        val available = ModesWidget.available(this)
        val chosen = ModesWidget.chosen(this, id)
        setContent {
            val pref = remember { SwitcherSettings(applicationContext) }
            // Any stored value other than "dark" or "light" follows the system setting.
            val dark = when (pref.theme) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            MomentumTheme(dark = dark, reduceMotion = pref.reduceMotion) {
                val done = remember(this) { { finish() } }
                val save = remember(this, id, manager) {
                    { picked: List<String> ->
                        ModesWidget.save(this, id, picked)
                        // Redraw right after saving so the placed widget shows the new picks.
                        ModesWidget.render(this, manager, intArrayOf(id))
                        // The host keeps the widget only when the result is RESULT_OK and carries
                        // the same widget id.
                        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                        finish()
                    }
                }
                ModesWidgetEditor(chosen, available, done, save)
            }
        }
    }
}
