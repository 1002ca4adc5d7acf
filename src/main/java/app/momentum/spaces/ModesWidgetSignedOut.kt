package app.momentum.spaces

/** Sign-out hook: resets the Modes widget state (applicationContext: the hook
 *  runs outside a composition). */
internal class ModesWidgetSignedOut(
    private val activity: MainActivity,
) {
    fun run() {
        // The application context outlives this activity, so the reset does not hold the activity.
        ModesWidget.signedOut(activity.applicationContext)
    }
}
