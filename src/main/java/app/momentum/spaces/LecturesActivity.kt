package app.momentum.spaces

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.remember
import app.momentum.design.MomentumTheme

/**
 * Lectures screen, shared by teachers, students and admins. The caller passes
 * the role as the ROLE extra and, optionally, a lecture id as LECTURE to open
 * that lecture directly.
 */
class LecturesActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so the same instance outlives configuration changes and
     * start() runs again on each recreation.
     */
    private val vm: LecturesViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The role arrives as an extra; a missing or unknown one falls back
        // to student. The lecture id is passed on only when the launch has one.
        val role = intent.getStringExtra(ROLE)
            ?.takeIf { it in setOf("teacher", "student", "admin") } ?: "student"
        vm.start(role, intent.getStringExtra(LECTURE))
        setContent {
            // remember keeps one settings object across recompositions. It is built on the
            // application context so it holds no reference to this activity.
            val settings = remember { SwitcherSettings(applicationContext) }
            // Only "dark" and "light" force a theme. Any other stored value follows the system
            // setting.
            val dark = when (settings.theme) {
                "dark" -> true; "light" -> false
                else -> isSystemInDarkTheme()
            }
            MomentumTheme(dark, settings.reduceMotion) {
                LecturesScreen(vm) { finish() }
            }
        }
    }

    companion object {
        /**
         * The extra names onCreate reads. A role other than teacher, student or admin is read
         * there as student.
         */
        const val ROLE = "lectures_role"
        const val LECTURE = "lectures_id"

        /**
         * Opens the lectures screen for [role], optionally at [lectureId].
         * Outside an activity the launch gets its own task.
         */
        fun open(context: Context, role: String, lectureId: String? = null) {
            context.startActivity(Intent(context, LecturesActivity::class.java).apply {
                putExtra(ROLE, role)
                // With no id the extra is left out, so onCreate receives null.
                if (lectureId != null) putExtra(LECTURE, lectureId)
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // non-Activity context.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }
}
