package app.momentum.spaces

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.momentum.design.LocalMotionAllowed
import app.momentum.design.Momentum
import app.momentum.design.MotionSpecs
import kotlin.math.roundToInt

/**
 * The overlay. One composable, all seven skins.
 */
@Composable
fun ModeSwitcherOverlay(
    state: SwitcherState,
    settings: SwitcherSettings,
    thumbs: Map<String, ImageBitmap>,
) {
    val tokens = Momentum.tokens
    val motionAllowed = LocalMotionAllowed.current
    val density = LocalDensity.current

    val appear = remember { Animatable(0f) }
    // Keyed on state.open, so each open or close restarts this. Snapping to 0 first makes every
    // opening start from nothing, even if the last one was cut short. With motion off, the value
    // jumps straight to 1.
    LaunchedEffect(state.open) {
        if (state.open) {
            appear.snapTo(0f)
            if (motionAllowed) {
                // A damping ratio below 1 lets the spring overshoot 1 briefly before it settles.
                appear.animateTo(1f, spring(dampingRatio = 0.62f, stiffness = 420f))
            } else appear.snapTo(1f)
        } else appear.snapTo(0f)
    }

    // Records the overlay's size in pixels on every layout pass, whether or not the switcher is
    // open.
    Box(
        Modifier.fillMaxSize().onGloballyPositioned { c -> state.canvasW = c.size.width; state.canvasH = c.size.height },
        contentAlignment = Alignment.TopStart,
    ) {
        // Touch indicator, when enabled.
        if (settings.showTouches && state.touching) TouchSpot(state)

        val l = state.layout
        // The touch spot above is still drawn while closed; everything below needs an open layout.
        if (!state.open || l == null) return@Box

        // Pixels per dp, used to turn pixel offsets into dp and back.
        val d = density.density
        val hot = state.hot

        // The full preview is off for the bubble style, which shows its own.
        val preview = settings.preview && l.style != SwitcherStyle.BUBBLE
        val showPreview = preview && hot != null

        AnimatedVisibility(
            showPreview,
            enter = fadeIn(MotionSpecs.fastEffects()),
            exit = fadeOut(MotionSpecs.fastEffects()),
        ) {
            val thumb = hot?.let { thumbs[it] }
            if (thumb != null) {
                Image(thumb, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }

        // Scrim, fading in with the overlay; lighter while a preview shows beneath it.
        val scrim by animateFloatAsState(
            targetValue = when {
                // Never true together with the bubble style, since preview is off for it, so the
                // order of these cases does not matter.
                showPreview -> 0.38f
                l.style == SwitcherStyle.BUBBLE -> 0.32f
                else -> 0.62f
            },
            animationSpec = MotionSpecs.effects(),
            label = "scrim",
        )
        // The visible opacity is appear times scrim; for example 0.5 × 0.62 = 0.31 halfway through
        // opening.
        Box(Modifier.fillMaxSize()
            .graphicsLayer { this.alpha = appear.value }
            .background(Color(0xFF04060E).copy(alpha = scrim)))

        // Appearance progress, read lazily by every slot.
        val recep = { appear.value }

        when (l.style) {
            // ------------------------------------------------------------- 1 ARC
            SwitcherStyle.ARC -> {
                // Rings, radiating out of the dot.
                val rings = l.slots.groupBy {
                    (Offset(it.x - l.dot.x, it.y - l.dot.y).getDistance() / 20f).roundToInt()
                }
                // Slots are grouped into 20 px distance buckets; every slot in every bucket is
                // still drawn once.
                Canvas(Modifier.fillMaxSize().graphicsLayer { alpha = appear.value }) {
                    for ((_, ring) in rings) {
                        for (s in ring) {
                            val v = Offset(s.x - l.dot.x, s.y - l.dot.y)
                            val dist = v.getDistance() / d
                            // Slots within 22 dp of the dot get no spoke.
                            if (dist < 22f) continue
                            drawLine(
                                Color(0xFFF5F4F0).copy(alpha = 0.06f),
                                Offset(l.dot.x + (v.x / d) * (22f * d), l.dot.y + (v.y / d) * (22f * d)),
                                Offset(l.dot.x + (v.x / d) * (dist - 18f) * d, l.dot.y + (v.y / d) * (dist - 18f) * d),
                                strokeWidth = 1f * d,
                            )
                        }
                    }
                }
                for (s in l.slots) {
                    val v = Offset(s.x - l.dot.x, s.y - l.dot.y)
                    val dir = v / v.getDistance()
                    // The farthest slot's distance from the dot, in pixels, recomputed for each
                    // slot.
                    val farthest = l.slots.maxOf { Offset(it.x - l.dot.x, it.y - l.dot.y).getDistance() }
                    // Inner means at least 20 px nearer the dot than the farthest slot, so every
                    // slot on the outer ring counts as outer.
                    val inner = v.getDistance() < farthest - 20f
                    Bubble(s, l.dot, recep, hot = hot == s.id, size = 52.dp, emphasize = false)
                    // Outer labels sit beyond their bubble; inner ones show only while aimed
                    // at, tucked toward the dot.
                    if (!inner || hot == s.id) {
                        val lp = if (inner) Offset(s.x - dir.x * 46f, s.y - dir.y * 46f)
                        else Offset(s.x + dir.x * 48f, s.y + dir.y * 48f)
                        // The label grows out of the dot as if it were a slot at its own position,
                        // and sits above the bubbles.
                        Box(Modifier.anchorAt(lp.x, lp.y).fromDot(Slot(s.id, lp.x, lp.y), l.dot, recep).zIndex(3f)) {
                            LabelPill(modeById(s.id).shortTitle(), selected = hot == s.id)
                        }
                    }
                }
            }

            // ------------------------------------------------------------ 2 BUBBLE
            SwitcherStyle.BUBBLE -> {
                for (s in l.slots) {
                    Bubble(s, l.dot, recep, hot = hot == s.id, size = 44.dp, emphasize = hot == s.id)
                }
                // The bubble style's own preview, above the bubbles.
                PreviewBubble(hot, thumbs, l.left, state.topDp - 20f)
            }

            // --------------------------------------------------------------- 3 STACK
            SwitcherStyle.STACK -> {
                for (s in l.slots) {
                    val hot2 = hot == s.id
                    StackRow(s, l.dot, recep, hot2, l.left)
                }
            }

            // --------------------------------------------------------------- 4 DECK
            SwitcherStyle.DECK -> {
                // Every card shows its mode's thumbnail.
                for ((i, s) in l.slots.withIndex()) {
                    // The first slot gets the largest depth; with 5 slots the depths run 5, 4, 3,
                    // 2, 1.
                    DeckCard(s, l.dot, recep, hot == s.id, thumbs[s.id], depth = l.slots.size - i)
                }
            }

            // ---------------------------------------------------------------- 5 EDGE
            SwitcherStyle.EDGE -> Edge(state, l, recep)

            // --------------------------------------------------------------- 6 ORBIT
            SwitcherStyle.ORBIT -> Orbit(state, l, recep)

            // ------------------------------------------------------------- 7 CLASSIC
            SwitcherStyle.CLASSIC -> { /* nothing drawn */ }
        }

        // The dot itself, drawn at the layout's dot.
        if (l.style != SwitcherStyle.ORBIT) DotCopy(l.dot, hot, state.dotRadiusDp)

        // Names the aimed-at mode while previewing.
        if (preview && hot != null) {
            val name = modeById(hot).title + " \u00b7 lift to open"
            Text(name, fontWeight = FontWeight.SemiBold,
                color = tokens.onAction,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.anchorAt(l.width / 2f, state.topDp - 40f)
                    .clip(RoundedCornerShape(50))
                    .background(tokens.action)
                    .padding(horizontal = 14.dp, vertical = 6.dp))
        }

        // Cancel hint, shown while the pointer sits in the cancel zone.
        val inCancel = state.moved && hot == null && l.inCancelZone(state.pointer, state.start)
        // Orbit puts the hint 64 below its centre; the others put it 64 above the dot, kept 70
        // from each side. coerceIn throws if the width is under 140.
        val at = if (l.style == SwitcherStyle.ORBIT) Offset(l.orbitCentre.x, l.orbitCentre.y + 64f)
        else Offset(l.dot.x.coerceIn(70f, l.width - 70f), l.dot.y - 64f)
        // Shown only after the pointer has moved and while no mode is aimed at.
        AnimatedVisibility(inCancel, enter = fadeIn(), exit = fadeOut(),
            modifier = Modifier.anchorAt(at.x, at.y)) {
            Text("Cancel", color = tokens.onAction, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(tokens.ink2)
                    .padding(horizontal = 12.dp, vertical = 5.dp))
        }
    }
}
