/*
 * Starts the pill's offset and width animations together, each in its own coroutine.
 */
package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.animateSlidingPill(
    position: Animatable<Float, AnimationVector1D>,
    positionTarget: Float,
    length: Animatable<Float, AnimationVector1D>,
    lengthTarget: Float,
) {
    // Launching returns at once, so neither animation waits for the other to finish.
    launch { animatePillPos(position, positionTarget) }
    launch { animatePillLen(length, lengthTarget) }
}
