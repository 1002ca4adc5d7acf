/*
 * Lets the user drag text and sticker overlays over the preview. A drag start stores the id of the
 * nearest overlay in the shared dragging state. Each move passes the finger's position to the view
 * model's place, and drag end clears the id.
 */
package app.momentum.spaces.reels

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.momentum.account.ReelSticker
import app.momentum.account.ReelText
import kotlin.math.abs

internal class DragPlacementHandler(
    private val texts: List<ReelText>,
    private val stickers: List<ReelSticker>,
    private val dragging: MutableState<String?>,
    private val vm: ReelStudioViewModel,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Positions are fractions of the area, so a touch at 270 px of 1080 px gives 0.25. An
        // overlay counts only within 0.3 across and 0.12 down. Otherwise no id is set, and moves
        // go unconsumed.
        detectDragGestures(
            onDragStart = { o ->
                val fx = o.x / size.width
                val fy = o.y / size.height
                val candidates =
                    texts.map { it.id to (it.x to it.y) } +
                        stickers.map { it.id to (it.x to it.y) }
                // Pick the nearest text or sticker, but only if it lies close enough to the touch.
                dragging.value =
                    candidates.minByOrNull { (_, p) -> (p.first - fx) * (p.first - fx) + (p.second - fy) * (p.second - fy) }
                        ?.takeIf { (_, p) -> abs(p.first - fx) < 0.3f && abs(p.second - fy) < 0.12f }
                        ?.first
            },
            onDragEnd = { dragging.value = null },
            onDrag = { change, _ ->
                val id = dragging.value ?: return@detectDragGestures
                change.consume()
                vm.place(id, change.position.x / size.width, change.position.y / size.height)
            },
        )
    }
}
