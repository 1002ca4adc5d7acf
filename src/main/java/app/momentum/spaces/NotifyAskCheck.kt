package app.momentum.spaces

import android.os.Build
import androidx.compose.runtime.MutableState
import app.momentum.account.SessionState

/**
 * One-time notification ask on a signed-in session, only once the welcome is
 * done and notifications aren't already allowed. The "asked" flag keeps it from
 * being repeated on later launches.
 */
internal class NotifyAskCheck(
    private val activity: MainActivity,
    private val session: SessionState,
    private val notifyAsk: MutableState<Boolean>,
) {
    fun run() {
        val p = SpacesNotifications.prefs(activity)
        // The runtime notification permission exists only from API 33, so earlier versions never
        // ask; the welcome check and its cast run only when the earlier checks pass.
        if (
            Build.VERSION.SDK_INT >= 33 &&
            !SpacesNotifications.allowed(activity) &&
            !p.getBoolean("asked", false) &&
            InterestPrefs.welcomeDone(activity, (session as SessionState.SignedIn).account.userId)
        ) {
            // The flag is saved before the ask is shown, so even a dismissed ask is never
            // repeated.
            p.edit().putBoolean("asked", true).apply()
            notifyAsk.value = true
        }
    }
}
