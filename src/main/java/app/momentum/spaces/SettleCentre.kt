/*
 * Suspends while moving a blob's centre point to a rectangle's midpoint, using the caller's finite
 * spec so the move ends.
 */
package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Animates [centre] to the centre of [r] using [settle].
 */
internal suspend fun settleCentre(
    centre: Animatable<Offset, AnimationVector2D>,
    r: Rect,
    settle: FiniteAnimationSpec<Offset>,
) {
    // The target is the midpoint: Rect(0, 0, 100, 40) gives Offset(50, 20). The call returns when
    // the centre arrives or is cancelled.
    centre.animateTo(r.center, settle)
}
