package app.momentum.account

/**
 * Where the app came from, as this device can tell.
 *
 * Classified from the installer packages Android records for this app.
 */
enum class InstallSource(val wire: String, val label: String) {

    /** Fetched through Google Play. */
    PLAY("play", "Google Play"),

    /** A third-party app store owns the update lineage. */
    STORE("store", "Another app store"),

    /** A package installer with no store behind it: a file, Files, Downloads. */
    SIDELOAD("sideload", "Installed from a file"),

    /** `adb install` — a developer. */
    ADB("adb", "Installed by a developer (adb)"),

    /** The self-updater wrote it: the installer IS Momentum. */
    MOMENTUM("momentum", "Momentum updater"),

    /** Android would not say. */
    UNKNOWN("unknown", "Unknown");

    /**
     * Whether Momentum can update this build itself.
     */
    val selfUpdates: Boolean
        get() = this == SIDELOAD || this == ADB || this == MOMENTUM

    companion object {
        /**
         * Packages that speak for Google Play.
         */
        val PLAY_PACKAGES = setOf("com.android.vending", "com.google.android.feedback")

        /** The shell user behind `adb install`. */
        private const val SHELL = "com.android.shell"

        /** Plain package installers — the root here is a file, not a store. */
        private val SYSTEM_INSTALLERS = setOf(
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
        )

        /**
         * Null or unmatched wire text falls back to UNKNOWN instead of throwing.
         */
        fun fromWire(text: String?): InstallSource =
            entries.firstOrNull { it.wire == text } ?: UNKNOWN

        /**
         * Classify from the installer facts Android reports, in order.
         * `initiating` is checked because some installers set only that,
         * leaving `installing` null.
         */
        fun classify(
            installing: String?,
            initiating: String?,
            updateOwner: String?,
            ownPackage: String,
        ): InstallSource {
            // Any Play package among the three is enough to call it Play.
            if (listOf(installing, initiating, updateOwner).any { it in PLAY_PACKAGES }) {
                // Play wins before any other rule, so a Play update owner gives PLAY, never STORE.
                return PLAY
            }
            // An update owner other than us is a store.
            if (updateOwner != null && updateOwner != ownPackage) return STORE
            // The self-updater is the installer of record.
            if (installing == ownPackage) return MOMENTUM
            // Reached only when the update owner is null or ourselves, so a store-owned build
            // never counts as sideloaded.
            if (installing in SYSTEM_INSTALLERS) return SIDELOAD
            // adb installs report the shell, or no installer at all.
            if (installing == SHELL || (installing == null && (initiating == null || initiating == SHELL))) {
                // Both installer fields null also lands here, so UNKNOWN is reached only when
                // installing is null and initiating names a package other than the shell.
                return ADB
            }
            // A named installer we don't recognise is still a store doing the
            // distributing; an unnamed one is unknown.
            return if (installing != null) STORE else UNKNOWN
        }
    }
}
