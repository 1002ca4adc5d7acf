/*
 * Connects Compose pointer input to the studio canvas gesture logic. The handler holds the canvas
 * size, tab, edit state, pen settings and callbacks, and passes all of them to a
 * StudioCanvasGesture.
 */
package app.momentum.spaces.camera

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import app.momentum.account.Layer
import app.momentum.account.PhotoEdits

/**
 * The studio canvas's pointer input handler: runs the canvas gesture
 * for each gesture on the canvas.
 */
internal class StudioCanvasPointerHandler(
    private val w: Float,
    private val h: Float,
    private val tab: String,
    private val current: State<PhotoEdits>,
    private val pen: Triple<String, Long, Float>,
    private val commit: (PhotoEdits) -> Unit,
    private val live: (PhotoEdits) -> Unit,
    private val selectedNow: State<String?>,
    private val select: (String?) -> Unit,
    private val onEditText: (Layer) -> Unit,
    private val ctx: Context
) : PointerInputEventHandler {
    /**
     * The gesture object is built once per call, and awaitEachGesture reruns it for every gesture,
     * starting again after each one ends.
     */
    override suspend fun PointerInputScope.invoke() {
        // current and selectedNow are passed as State objects rather than plain values, so the
        // gesture reads their current values instead of values fixed when it was built.
        awaitEachGesture(
            StudioCanvasGesture(w, h, tab, current, pen, commit, live, selectedNow, select, onEditText, ctx)
        )
    }
}
