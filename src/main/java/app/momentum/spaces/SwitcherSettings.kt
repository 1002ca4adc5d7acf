package app.momentum.spaces

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/// Persisted switcher settings: style and dot side, preview, theme and the
/// other toggles, hidden modes and favourites. Backed by SharedPreferences so
/// they survive app restarts; values are Compose state, so readers recompose
/// when one changes.
class SwitcherSettings(context: Context) {
    /**
     * The application context is used so that keeping this object alive does not keep an Activity
     * alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /// The current style, backing Compose state so choosing one re-renders its readers.
    var style by mutableStateOf(SwitcherStyle.of(prefs.getString("style", null)))
        private set

    /// Last joystick style, kept so turning the dot back on restores it.
    private var lastJoystick: SwitcherStyle =
        SwitcherStyle.of(prefs.getString("last-joystick", null))
            .let { if (it.joystick) it else SwitcherStyle.DEFAULT }

    var left by mutableStateOf(prefs.getBoolean("left", false))
        private set

    var preview by mutableStateOf(prefs.getBoolean("preview", true))
        private set

    /// Which modes surface in the quick strip, in order.
    var favourites by mutableStateOf(
        parseFavourites(prefs.getString("favourites", null)),
    )
        private set

    /// Theme override, one of THEMES; an unknown stored value falls back to "device".
    var theme by mutableStateOf(prefs.getString("theme", "device")!!
        .takeIf { it in THEMES } ?: "device")
        private set

    var reduceMotion by mutableStateOf(prefs.getBoolean("reduce-motion", false))
        private set

    var haptics by mutableStateOf(prefs.getBoolean("haptics", true))
        private set

    /// Hold delay in milliseconds, limited to 150 or 300.
    var holdMs by mutableStateOf(prefs.getLong("hold-ms", 150L)
        .takeIf { it == 150L || it == 300L } ?: 150L)
        private set

    var showTouches by mutableStateOf(prefs.getBoolean("show-touches", false))
        private set

    var reelOnDot by mutableStateOf(prefs.getBoolean("reel-on-dot", true))
        private set

    var doubleTapLike by mutableStateOf(prefs.getBoolean("double-tap-like", true))
        private set

    var slideIsland by mutableStateOf(prefs.getBoolean("slide-island", true))
        private set

    /// Modes hidden by the user. Stored as a comma-joined list of ids; unknown
    /// ids are dropped on load.
    var hidden by mutableStateOf(
        prefs.getString("hidden", "")!!
            .split(',')
            .filter { it in getSpaceModes().map { mode -> mode.id } }
            .toSet(),
    )
        private set

    /// The last mode the user opened, persisted across restarts so reopening
    /// the app continues where they left off. Clamped to a real mode id: a
    /// stored id that is no longer a mode falls back to `"my-uni"` for minors,
    /// else `"feed"`.
    val lastMode: String
        get() {
            val stored = prefs.getString("last-mode", "feed")!!
            // The stored id is checked on every read, so a mode that leaves the catalogue is
            // handled without rewriting the preference.
            return if (stored in getSpaceModes().map { it.id }) stored
            else if (ModeAccess.minor) "my-uni" else "feed"
        }

    /// Remember the mode the user just opened so the next launch returns there.
    fun rememberMode(id: String) {
        // The id is stored as given; `lastMode` validates it when it is read.
        prefs.edit().putString("last-mode", id).apply()
    }

    /// Which dot chip is active: `off` for a non-joystick style, else the side.
    val dot: String
        get() = if (!style.joystick) "off" else if (left) "left" else "right"

    /// Choosing a style persists it along with the last joystick style.
    fun chooseStyle(value: SwitcherStyle) {
        style = value
        // Any joystick style is remembered so the dot can come back with it.
        if (value.joystick) lastJoystick = value
        // `last-joystick` is written on every choice. For a non-joystick style it keeps its
        // previous value.
        prefs.edit()
            .putString("style", value.id)
            .putString("last-joystick", lastJoystick.id)
            .apply()
    }

    /// Set the dot from the 3-way chip: `off` hides it (style -> Classic);
    /// `left`/`right` pick the joystick side. Coming from Off this restores the
    /// style the user last used (`lastJoystick`).
    fun chooseDot(value: String) {
        // `left` is not changed here, so the chosen side is kept for when the dot returns.
        if (value == "off") { chooseStyle(SwitcherStyle.CLASSIC); return }
        // The style changes only when the dot is currently off. Switching sides keeps the current
        // joystick style, and turning the dot back on restores `lastJoystick`.
        if (!style.joystick) chooseStyle(lastJoystick)
        chooseLeft(value == "left")
    }

    fun chooseLeft(value: Boolean) {
        left = value
        prefs.edit().putBoolean("left", value).apply()
    }

    fun choosePreview(value: Boolean) {
        preview = value
        prefs.edit().putBoolean("preview", value).apply()
    }

    fun chooseTheme(value: String) {
        // An unknown theme is ignored, leaving the current theme and the stored value unchanged.
        if (value in THEMES) {
            theme = value
            prefs.edit().putString("theme", value).apply()
        }
    }

    fun chooseReduceMotion(value: Boolean) {
        reduceMotion = value
        prefs.edit().putBoolean("reduce-motion", value).apply()
    }

    fun chooseHaptics(value: Boolean) {
        haptics = value
        prefs.edit().putBoolean("haptics", value).apply()
    }

    fun chooseHoldMs(value: Long) {
        // Any value snaps to one of the two allowed delays: below 300 gives 150, anything else
        // gives 300. For example, 200 gives 150 and 450 gives 300.
        holdMs = if (value < 300L) 150L else 300L
        prefs.edit().putLong("hold-ms", holdMs).apply()
    }

    fun chooseShowTouches(value: Boolean) {
        showTouches = value
        prefs.edit().putBoolean("show-touches", value).apply()
    }

    fun chooseReelOnDot(value: Boolean) {
        reelOnDot = value
        prefs.edit().putBoolean("reel-on-dot", value).apply()
    }

    fun chooseSlideIsland(value: Boolean) {
        slideIsland = value
        prefs.edit().putBoolean("slide-island", value).apply()
    }

    fun chooseDoubleTapLike(value: Boolean) {
        doubleTapLike = value
        prefs.edit().putBoolean("double-tap-like", value).apply()
    }

    /// Modes still visible, in catalogue order.
    /// Falls back to the full catalogue if everything is hidden.
    val visibleModes: List<SpaceMode>
        get() {
            val visible = getSpaceModes().filter { it.id !in hidden }
            return visible.ifEmpty { getSpaceModes() }
        }

    /// Toggle a mode's hidden state; returns null if applied, else a reason.
    fun toggleHidden(id: String): String? {
        // Unhiding is always allowed.
        return if (id in hidden) {
            hidden = hidden - id
            prefs.edit().putString("hidden", hidden.joinToString(",")).apply()
            null
        } else if (getSpaceModes().size - hidden.size <= MIN_VISIBLE) {
            "Keep at least $MIN_VISIBLE modes."
        } else {
            // A hidden mode is first dropped from favourites. At MIN favourites `toggleFavourite`
            // would refuse, so the reason is returned and nothing is hidden.
            if (id in favourites) {
                if (favourites.size <= MIN) {
                    return "${modeById(id).title} is a favourite. Remove it from favourites first."
                }
                // The result can be ignored because the size check above means this removal
                // succeeds.
                toggleFavourite(id)
            }
            hidden = hidden + id
            prefs.edit().putString("hidden", hidden.joinToString(",")).apply()
            null
        }
    }

    /// Toggle a favourite add/remove; fails (returns a reason) at the minimum or a full list.
    fun toggleFavourite(id: String): String? {
        return if (id in favourites) {
            // Removal is blocked at MIN (4) favourites.
            if (favourites.size <= MIN) "Keep at least $MIN favourites."
            else {
                favourites = favourites - id
                prefs.edit().putString("favourites", favourites.joinToString(",")).apply()
                null
            }
        } else {
            // Adding is blocked once MAX (8) favourites are set.
            if (favourites.size >= MAX) "You can have up to $MAX. Remove one first."
            else {
                favourites = favourites + id
                prefs.edit().putString("favourites", favourites.joinToString(",")).apply()
                null
            }
        }
    }
    companion object {
        /// Preferred defaults that exist in the catalogue, padded with catalogue order.
        val DEFAULT_FAVOURITES: List<String>
            get() {
                val preferred = listOf("feed", "flow", "watch", "pulse", "browser", "maps", "ride", "upi")
                    .filter { it in getSpaceModes().map { mode -> mode.id } }
                // `distinct` keeps the first occurrence, so the preferred ids lead in their listed
                // order. Catalogue ids then fill the list up to MAX. For example, if 5 preferred
                // ids exist, the next 3 come from catalogue order.
                return (preferred + getSpaceModes().map { it.id }).distinct().take(MAX)
            }

        /// Parse a stored favourites string, dropping unknown ids and falling
        /// back to the defaults if fewer than MIN valid ones survive.
        fun parseFavourites(raw: String?): List<String> {
            val ids = getSpaceModes()
            val parsed = raw?.split(',')
                ?.filter { it in ids.map { m -> m.id } }
                ?.distinct()
                ?.take(MAX)
                ?: emptyList()
            // A null or unreadable string parses to an empty list and gets the defaults. So does
            // one with only 1 to 3 valid ids.
            return if (parsed.size >= MIN) parsed else DEFAULT_FAVOURITES
        }
        const val MIN_VISIBLE = 3
        val THEMES = listOf("device", "light", "dark")
        const val MIN = 4
        const val MAX = 8
        const val FILE = "momentum-mode-switcher"
    }

}
