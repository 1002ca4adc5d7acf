/*
 * Shows the classroom screen and passes a board code taken from the launching or any later intent
 * to the view model's open. The theme and reduced-motion flag come from SwitcherSettings.
 */
package app.momentum.spaces

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.remember
import app.momentum.design.MomentumTheme

/**
 * Classroom entry, opened with a board code from the classroom_code extra
 * or a momentum://board/<CODE> link.
 */
class ClassroomActivity : ComponentActivity() {
    private val vm: ClassroomViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start, so a recreated activity does not reopen the code in the view
        // model that survives recreation.
        if (savedInstanceState == null) codeOf(intent)?.let(vm::open)
        setContent {
            val settings = remember { SwitcherSettings(applicationContext) }
            // Only "light" or "dark" forces a theme. Any other value follows the system setting.
            val dark = when (settings.theme) { "light" -> false; "dark" -> true; else -> isSystemInDarkTheme() }
            MomentumTheme(dark = dark, reduceMotion = settings.reduceMotion) {
                ClassroomScreen(vm = vm, onBack = { finish() })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        codeOf(intent)?.let(vm::open)
    }

    /**
     * The extra wins over the link. A link is returned whole, prefix included, not just the code.
     * A blank result becomes null.
     */
    private fun codeOf(i: Intent?): String? =
        (i?.getStringExtra(CODE)
            ?: i?.dataString?.takeIf { it.startsWith("momentum://board/", true) })
            ?.takeUnless { it.isBlank() }

    companion object {
        const val CODE = "classroom_code"

        fun isBoardCode(text: String): Boolean =
            Regex("""(?i)momentum://board/[A-Z0-9-]{6,16}""").matches(text.trim())

        fun open(context: Context, code: String? = null) {
            val intent = Intent(context, ClassroomActivity::class.java)
            code?.let { intent.putExtra(CODE, it) }
            // Starting from a non-Activity context requires a new task.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
