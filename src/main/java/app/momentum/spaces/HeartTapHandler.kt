/*
 * Turns a double tap on a post into a like and, when motion is on, a heart-burst animation. The
 * same lambda drives this handler's own tap detector and is exposed for other gesture handlers.
 * Liking only fires while the post is unliked, so repeated double taps never unlike it.
 */
package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import app.momentum.account.Post
import app.momentum.design.MomentumSprings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Double-tap gesture for [post]: like it and play the heart burst. */
class HeartTapHandler(
    private val post: Post,
    private val vm: SocialViewModel,
    private val motion: Boolean,
    private val coroutineScope: CoroutineScope,
    private val heart: Animatable<Float, AnimationVector1D>,
) : PointerInputEventHandler {
    /** The double tap; a playing video, whose own gestures take its taps, is handed this too. */
    val onDoubleTap: (Offset) -> Unit = {
        if (!post.liked) vm.toggle(post, "like")
        if (motion) {
            coroutineScope.launch {
                // Snapping to 0 restarts the burst from nothing, and it cancels any burst still
                // animating on the same Animatable.
                heart.snapTo(0f)
                heart.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 600f))
                // The heart stays at full size for 350 ms before shrinking back.
                delay(350)
                heart.animateTo(0f, MomentumSprings.fastEffects())
            }
        }
    }

    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onDoubleTap = onDoubleTap)
    }
}
