package app.momentum.spaces

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * A people list (CSV) shared into Spaces from another app, for the People sheet's import tab.
 * Spaces offers itself as a share target for such lists only while a university admin is
 * signed in.
 */
object PeopleImport {
    /** A shared list: its text and the file name it came under. */
    data class Incoming(val text: String, val name: String)

    /** The manifest alias that receives shared CSV lists. */
    private const val TARGET = "app.momentum.spaces.PeopleImportTarget"

    /** Offers ([on]) or withdraws Spaces as a share target for people lists. */
    fun shareTarget(ctx: Context, on: Boolean) {
        val state = if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        ctx.packageManager.setComponentEnabledSetting(
            ComponentName(ctx.packageName, TARGET), state, PackageManager.DONT_KILL_APP,
        )
    }
}
