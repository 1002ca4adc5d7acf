package app.momentum.spaces

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.momentum.design.MomentumTokens
import app.momentum.design.MotionSpecs
import app.momentum.design.tr
import kotlin.math.atan2

/**
 * Width and height are stored in dp. For example, 1080 px at density 2.75 gives about 392.7 dp;
 * the stored density converts back to pixels.
 */
private fun updateOverlayGeometry(state: SwitcherState, density: Density, coordinates: LayoutCoordinates) {
    state.overlayOriginRoot = coordinates.positionInRoot()
    state.density = density.density
    state.overlayWidthDp = coordinates.size.width / density.density
    state.overlayHeightDp = coordinates.size.height / density.density
}

/** The crossfaded mode preview. */
@Composable
private fun AnimatedVisibilityScope.OverlayPreview(
    preview: String?,
    previews: Map<String, ImageBitmap>,
) {
    Crossfade(
        targetState = preview,
        animationSpec = MotionSpecs.fastEffects(),
        label = "preview",
    ) { id ->
        // Nothing is drawn while no mode is previewed.
        if (id != null) {
            ModePreview(
                id,
                previews[id],
                Modifier.fillMaxSize(),
            )
        }
    }
}

private fun applyOverlayAlpha(alpha: Animatable<Float, *>, layer: GraphicsLayerScope) {
    // Layer alpha must stay within 0..1 even if the animated value runs past it.
    layer.alpha = alpha.value.coerceIn(0f, 1f)
}

private fun animatedAlpha(alpha: Animatable<Float, *>): Float = alpha.value

private fun applyPreviewAlpha(alpha: Animatable<Float, *>, layer: GraphicsLayerScope) {
    layer.alpha = alpha.value.coerceIn(0f, 1f)
}

/** Faint arcs through the slots of each ring, centred on the dot. */
private fun DrawScope.drawSlotArcs(layout: SwitcherLayout, density: Float, byRing: Map<Int, List<Slot>>) {
    val origin = layout.dot * density
    for (ring in byRing.values) {
        val degrees = ring.map {
            Math.toDegrees(atan2((it.y - layout.dot.y).toDouble(), (it.x - layout.dot.x).toDouble())).toFloat()
        }
        // The radius comes from the first slot only, so every slot in a ring must lie at the same
        // distance from the dot, and no ring may be empty.
        val r = Offset(ring[0].x - layout.dot.x, ring[0].y - layout.dot.y).getDistance() * density
        // The arc extends 9° past the outermost slots on each side. Slots at 30° and 90° give an
        // arc starting at 21° and sweeping 78°.
        drawArc(
            Color.White.copy(alpha = 0.16f), degrees.min() - 9f, degrees.max() - degrees.min() + 18f,
            useCenter = false,
            topLeft = Offset(origin.x - r, origin.y - r),
            size = Size(r * 2f, r * 2f),
            style = Stroke(width = 1.5f * density, cap = StrokeCap.Round),
        )
    }
}

/** Pill hint telling the user that lifting cancels. */
@Composable
private fun AnimatedVisibilityScope.CancelHint(tokens: MomentumTokens) {
    Text(
        tr("Lift to cancel"),
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(tokens.surface)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = tokens.text,
        style = MaterialTheme.typography.labelLarge,
    )
}

/** The translucent circle that follows the pointer. */
@Composable
private fun TouchSpot(state: SwitcherState) {
    Box(Modifier.fillMaxSize().zIndex(100f).graphicsLayer { }) {
        Box(
            modifier = Modifier
                .anchorAt(0f, 0f)
                .graphicsLayer {
                    // The pointer is held in dp and converted to pixels here.
                    translationX = state.pointer.x * density
                    translationY = state.pointer.y * density
                }
                .size(42.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.22f))
                .border(2.dp, Color.White.copy(alpha = 0.8f), CircleShape),
        )
    }
}

/** Slots start at the dot and expand and fade into place. */
private fun Modifier.fromDot(slot: Slot, dot: Offset, progress: () -> Float): Modifier = graphicsLayer {
    // Both ends of the progress are fixed: at t = 0 the slot sits on the dot at 30% scale and
    // invisible, and at t = 1 it is in place at full size. At t = 0.5 it is halfway out at 0.65
    // scale. Only alpha is clamped, so progress outside 0..1 also moves and scales the slot past
    // these ends.
    val t = progress()
    // Slot and dot positions are in dp; multiplying by the layer density gives pixels.
    translationX = (dot.x - slot.x) * (1f - t) * density
    translationY = (dot.y - slot.y) * (1f - t) * density
    scaleX = 0.3f + 0.7f * t
    scaleY = 0.3f + 0.7f * t
    alpha = t.coerceIn(0f, 1f)
}
