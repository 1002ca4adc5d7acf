package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Swipe-to-reply drag on a message bubble: the bubble follows the finger
// at 60% speed, clamped to 1.4x the trigger distance. Crossing the trigger
// arms the reply (with a haptic tick once); releasing while armed fires
// onReply, and the bubble always springs back to 0.
internal class BubbleDragHandler(
    private val dragScope: CoroutineScope,
    private val armed: MutableState<Boolean>,
    private val onReply: State<() -> Unit>,
    private val drag: Animatable<Float, AnimationVector1D>,
    private val trigger: Float,
    private val haptics: HapticFeedback,
) : PointerInputEventHandler {
    /**
     * The bubble moves 0.6 px per finger px, so with trigger 100 it stops at 140 after about 233
     * px of rightward drag.
     */
    override suspend fun PointerInputScope.invoke() {
        // A leftward drag with the bubble already at 0 is left unconsumed, so an enclosing
        // scrollable can still take it.
        detectHorizontalDragGestures(
            onDragEnd = {
                if (armed.value) onReply.value()
                armed.value = false
                dragScope.launch { drag.animateTo(0f) }
            },
            onDragCancel = {
                armed.value = false
                dragScope.launch { drag.animateTo(0f) }
            },
            onHorizontalDrag = { change, dragAmount ->
                val next = (drag.value + dragAmount * 0.6f)
                    .coerceIn(0f, trigger * 1.4f)
                if (next != drag.value || dragAmount > 0f) change.consume()
                dragScope.launch { drag.snapTo(next) }
                val nowArmed = next >= trigger
                if (nowArmed && !armed.value) {
                    // Ticks only on the unarmed-to-armed edge; dropping back below trigger
                    // disarms, so crossing it again ticks again.
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                }
                armed.value = nowArmed
            },
        )
    }
}
