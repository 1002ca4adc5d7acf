package app.momentum.spaces

/** Sign-out hook: resets the notification state (applicationContext: the hook
 *  runs outside a composition). */
internal class SpacesNotificationsSignedOut(
    private val activity: MainActivity,
) {
    fun run() {
        // The application context outlives this activity, so the reset does not hold the activity.
        SpacesNotifications.signedOut(activity.applicationContext)
    }
}
