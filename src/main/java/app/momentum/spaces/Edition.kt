package app.momentum.spaces

/**
 * Build edition flags. When [main] is set, only the modes listed in
 * [MAIN_MODES] may be shown; every other mode is hidden.
 */
object Edition {

    /** Tablet flavor: prefixes the app name with "Tab ". */
    val tablet: Boolean = false

    /** Main brand mode: expose ONLY the feed/flow/pulse/watch/my-uni modes. */
    val main: Boolean = true

    /**
     * Ids match exactly and case-sensitively; whenever main is true, any mode id not listed here
     * is hidden.
     */
    val MAIN_MODES = setOf("feed", "flow", "pulse", "watch", "my-uni")

    /** May this mode be shown/entered in this edition? Non-main editions allow every mode. */
    fun allows(modeId: String): Boolean = !main || modeId in MAIN_MODES

    /**
     * With the current flags this yields "Spaces"; tablet alone would give "Tab Spaces Next".
     */
    val appName: String
        get() = (if (tablet) "Tab " else "") + (if (main) "Spaces" else "Spaces Next")

    /** Demos are shown only outside the main edition and only when the minor gate is off. */
    val demos: Boolean get() = !main && !ModeAccess.minor
}
