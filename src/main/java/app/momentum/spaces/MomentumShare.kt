package app.momentum.spaces

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Share request bus. While the app shell is active, [share] only records the
 * request so the shell can show its own share sheet; otherwise it falls back
 * to a plain-text Android system share so the caller never silently does
 * nothing.
 */
object MomentumShare {
    /** When false, [share] falls back to a bare Android system share sheet. */
    var shellActive: Boolean = false

    /** Pending share request; non-null while a share sheet should be shown. */
    var request: ShareRequest? by mutableStateOf(null)

    fun share(context: Context, request: ShareRequest) {
        // shellActive is a plain field, not state, so changing it triggers no recomposition.
        if (shellActive) {
            // Inside the shell — hand the request to its share sheet.
            MomentumShare.request = request
        } else {
            // Outside the shell — still honor the call.
            systemShare(context, request)
        }
    }

    /** Fallback: an Android system share sheet, text payload only. */
    fun systemShare(context: Context, request: ShareRequest) {
        // A failure to open the chooser is swallowed, so share never throws. The title is only the
        // chooser's heading and is not sent.
        runCatching {
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, request.text),
                    request.title,
                ),
            )
        }
    }
}
