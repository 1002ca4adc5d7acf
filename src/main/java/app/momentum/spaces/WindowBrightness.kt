package app.momentum.spaces

import android.app.Activity
import android.provider.Settings

/**
 * Read and set this app's window brightness.
 */
object WindowBrightness {

    /**
     * The activity's current window brightness in [0f,1f]. When the window has no override,
     * the system brightness setting is read instead; a missing activity/window or a failed
     * settings read falls back to 0.5.
     */
    fun get(activity: Activity?): Float {
        val window = activity?.window ?: return 0.5f
        val w = window.attributes.screenBrightness
        // Only a non-negative value is this window's own override. set never stores less than
        // 0.01.
        if (w >= 0f) return w
        // -1 means "use the system setting" — fall back to reading that system level.
        return runCatching {
            // System setting is 0–255.
            val sys = Settings.System.getInt(
                activity.contentResolver, "screen_brightness",
            )
            // For example, a setting of 128 gives 128/255 ≈ 0.50.
            sys / 255f
        }.getOrElse { 0.5f }
    }

    /**
     * Apply [value] (clamped to [0.01f,1f] so 0 can't black out the screen) to this
     * activity's window.
     */
    fun set(activity: Activity?, value: Float) {
        val window = activity?.window ?: return
        // Assigning the attributes back to the window is what applies the new value.
        window.attributes = window.attributes.apply {
            screenBrightness = value.coerceIn(0.01f, 1f)
        }
    }

    /** Release any override back to the system setting. */
    fun reset(activity: Activity?) {
        val window = activity?.window ?: return
        window.attributes = window.attributes.apply {
            // -1 removes the window's override.
            screenBrightness = -1f
        }
    }
}
