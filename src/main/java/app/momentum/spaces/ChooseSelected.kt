package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Looks up the chosen tile's [LayoutCoordinates] by [chosen] ID to derive a bounding
 * rect, then concurrently grows [blobSize] and settles [centre] to the rect.  Finally
 * calls the latest selection callback held by [latestChooseDelegate] with [chosen].
 */
internal suspend fun CoroutineScope.chooseSelected(
    chosen: String,
    tiles: HashMap<String, LayoutCoordinates>,
    gridDelegate: MutableState<LayoutCoordinates?>,
    centre: Animatable<Offset, AnimationVector2D>,
    settle: FiniteAnimationSpec<Offset>,
    blobSize: Animatable<Size, AnimationVector2D>,
    latestChooseDelegate: State<(String) -> Unit>,
) {
    // A null rect skips both animations, but the callback below still fires with chosen.
    val rect = tileRect(tiles, gridDelegate, chosen)
    if (rect != null) {
        // Launched so the size animates alongside the centre; the callback may run before it
        // finishes.
        launch { growBlobSelected(blobSize, rect) }
        centre.animateTo(rect.center, settle)
    }
    // Read after the animation so the newest callback is used; skipped if the animation is
    // interrupted.
    val latestChoose by latestChooseDelegate
    latestChoose(chosen)
}
