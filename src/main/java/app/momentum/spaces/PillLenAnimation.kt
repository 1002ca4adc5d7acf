package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import app.momentum.design.IslandPill

/** Resize the pill to its newly-selected item, at the shared
 *  [IslandPill] spring, so the offset and width arrive from the same curve. */
internal suspend fun animatePillLen(
    length: Animatable<Float, AnimationVector1D>,
    target: Float,
) {
    // Suspends until settled; a later retarget cancels this call midway instead of queueing.
    length.animateTo(target, IslandPill.spring())
}
