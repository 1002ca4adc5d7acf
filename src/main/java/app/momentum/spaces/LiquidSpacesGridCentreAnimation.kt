package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Moves the blob to the centre of the current tile with the settle spec, animating its size
 * alongside. Does nothing when the current tile has no known bounds.
 */
internal suspend fun liquidSpacesGridCentreAnimation(
    scope: CoroutineScope,
    current: String,
    tiles: HashMap<String, LayoutCoordinates>,
    gridDelegate: MutableState<LayoutCoordinates?>,
    centre: Animatable<Offset, AnimationVector2D>,
    settle: FiniteAnimationSpec<Offset>,
    blobSize: Animatable<Size, AnimationVector2D>,
) {
    // Yields null when the current tile has no known bounds, so neither animation starts.
    val rect = liquidSpacesGridRect(tiles, gridDelegate, current) ?: return
    // The size animation is launched separately because animateTo below suspends until the centre
    // settles; this way size and position move together.
    scope.launch(block = liquidSpacesGridBlobAnimation(blobSize, rect))
    // Suspends until the centre settles or the animation is cancelled.
    centre.animateTo(rect.center, settle)
}
