package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import app.momentum.design.IslandPill

/** Slide the pill's leading edge to its newly-selected item, at the shared
 *  [IslandPill] spring, so the offset and width arrive from the same curve. */
internal suspend fun animatePillPos(position: Animatable<Float, AnimationVector1D>, target: Float) {
    // Suspends until the spring settles; a newer animateTo on the same Animatable cancels this
    // one.
    position.animateTo(target, IslandPill.spring())
}
