/*
 * Suspends while animating a blob's size toward a target rectangle's size; the rectangle's
 * position plays no part.
 */
package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

/**
 * Animates [blobSize] to the size of [r].
 */
internal suspend fun growBlobAlt(
    blobSize: Animatable<Size, AnimationVector2D>,
    r: Rect,
) {
    // No spec is passed, so the default spring applies; another animateTo on the same Animatable
    // cancels this one.
    blobSize.animateTo(r.size)
}
