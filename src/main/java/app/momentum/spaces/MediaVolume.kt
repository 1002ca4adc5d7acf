package app.momentum.spaces

import android.content.Context
import android.media.AudioManager

/**
 * The media stream volume as a 0..1 level, read from the OS and changed in fractional steps.
 */
class MediaVolume(context: Context) {
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Kept at least 1 so the divisions below never divide by zero.
     */
    private val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)

    /** The last level read from the OS or requested by [change]. */
    var level: Float = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
        private set

    /** Re-reads the level from the OS. */
    fun begin() { level = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max }

    /** Moves the level by [by], clamped to 0..1, and writes it to the stream when the step index changes. */
    fun change(by: Float) {
        // The fractional level is kept, so small steps add up until they cross a whole step.
        level = (level + by).coerceIn(0f, 1f)
        // Rounds to the nearest step; level 0.52 with max 15 gives 7.8, so index 8.
        val index = Math.round(level * max)
        // The stream is written only when the step differs; flag 0 shows no system volume UI.
        if (index != audio.getStreamVolume(AudioManager.STREAM_MUSIC)) {
            // setStreamVolume may throw; a failure is ignored.
            runCatching { audio.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0) }
        }
    }
}
