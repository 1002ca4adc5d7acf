package app.momentum.spaces

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.momentum.design.tr

// Picture-in-Picture. This object holds the whole policy:
//   * auto-enter only while eligible and actually playing
//   * on API 31+, PiP auto-enters seamlessly via
//     setAutoEnterEnabled + setSeamlessResizeEnabled
//   * custom remote actions (back 10s / play-pause / forward 10s) are sent
//     as ACTION broadcasts carrying the control name in the "do" extra.
object Pip {

    // Broadcast the PiP window's buttons fire.
    const val ACTION = "app.momentum.spaces.PIP"

    /**
     * Handler that receives raw control names ("back", "toggle", "forward")
     * so the Activity can route them without knowing the player.
     */
    var control: ((String) -> Unit)? = null

    // Mirrors whether the player is currently playing, so params() can decide
    // whether to arm auto-enter and which pause/play button to render.
    var playing = false

    /** Whether PiP may be entered (drives auto-enter eligibility). */
    var eligible by mutableStateOf(false)

    /** True while the window is in PiP. */
    var active by mutableStateOf(false)

    /** Aspect ratio handed to the PiP params. */
    var aspect: Rational = Rational(16, 9)

    /** Routes a PiP button broadcast: its "do" extra goes to [control]. */
    fun onAction(intent: Intent) {
        intent.getStringExtra("do")?.let { control?.invoke(it) }
    }

    fun supported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /** Clamp to the platform's legal PiP aspect range (roughly 2.39:1..1:2.39). */
    fun clampAspect(w: Int, h: Int): Rational {
        // Zero or negative sizes fall back to 16:9 rather than dividing by zero or yielding a
        // negative ratio.
        if (w <= 0 || h <= 0) return Rational(16, 9)
        val ratio = w.toFloat() / h
        return when {
            // Example: 3840x1080 gives 3.56 and is clamped to 239:100, while 1080x1920 gives
            // 0.5625 and passes through unchanged.
            ratio > 2.39f -> Rational(239, 100)
            ratio < 1f / 2.39f -> Rational(100, 239)
            else -> Rational(w, h)
        }
    }

    private fun paramsAction(
        activity: Activity, iconRes: Int, label: String, doValue: String, requestCode: Int,
    ): RemoteAction {
        // setPackage limits delivery to this app's own receivers.
        val intent = Intent(ACTION).setPackage(activity.packageName).putExtra("do", doValue)
        // Each button needs its own request code because intents that differ only in extras match.
        // With one shared code, FLAG_UPDATE_CURRENT would give every button the last "do" value.
        val pending = PendingIntent.getBroadcast(
            activity, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return RemoteAction(Icon.createWithResource(activity, iconRes), label, label, pending)
    }

    /**
     * Rebuilt on every call so the play/pause button matches the current playing value.
     */
    fun params(activity: Activity): PictureInPictureParams {
        val builder = PictureInPictureParams.Builder()
            .setAspectRatio(aspect)
            .setActions(
                listOf(
                    paramsAction(activity, android.R.drawable.ic_media_rew, tr("Back 10 seconds"), "back", 1),
                    paramsAction(
                        activity,
                        if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                        if (playing) tr("Pause") else tr("Play"), "toggle", 2,
                    ),
                    paramsAction(activity, android.R.drawable.ic_media_ff, tr("Forward 10 seconds"), "forward", 3),
                ),
            )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter is armed only while eligible and playing. The params are a snapshot, so
            // update() must run again whenever either value changes.
            builder.setAutoEnterEnabled(eligible && playing)
                .setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    fun update(activity: Activity?) {
        if (activity == null || !supported(activity)) return
        // Failures from setting params are swallowed, so this call is best-effort.
        runCatching { activity.setPictureInPictureParams(params(activity)) }
    }

    /**
     * Enter PiP if supported and eligible. Returns whether we entered
     * (false on any failure).
     */
    fun enter(activity: Activity?): Boolean {
        if (activity == null || !supported(activity) || !eligible) return false
        // Any exception counts as not entered.
        return runCatching { activity.enterPictureInPictureMode(params(activity)) }.getOrDefault(false)
    }
}
