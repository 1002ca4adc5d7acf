package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import kotlin.math.abs

// Draws the edge of the switcher: one pill per slot, and the pill for the hot
// mode that follows the pointer. It uses these members declared elsewhere in the file:
//   fun SpaceMode.shortTitle(): String
//   fun Modifier.anchorAt(x: Float, y: Float, anchor: Density.(Int, Int) -> IntOffset): Modifier
//   fun Modifier.fromDot(s: Slot, dot: Offset, appear: () -> Float): Modifier
@Composable
private fun Edge(state: SwitcherState, layout: SwitcherLayout, appear: () -> Float) {
    val t = Momentum.tokens
    val hot = state.hot
    layout.slots.forEach { s ->
        val isHot = hot == s.id
        // Each pill is anchored by its screen-side edge (x 0 on the left, its width on the right)
        // and its vertical centre, so pills of different widths line up.
        Row(
            Modifier
                .anchorAt(s.x, s.y, remember(layout) { { _: Density, cw: Int, ch: Int -> IntOffset(if (layout.left) 0 else cw, ch / 2) } })
                .fromDot(s, layout.dot, appear)
                .graphicsLayer {
                    val p = state.pointer.y
                    // Slots near the pointer grow, until the pointer drops back onto the dot.
                    val hit = if (p <= layout.dot.y - 40f) (1f - abs(s.y - p) / 74f).coerceAtLeast(0f) else 0f
                    // Squaring softens the falloff: at most 1.42 times size; 37 px away gives hit
                    // 0.5 and scale 1.105.
                    val sc = 1f + 0.42f * hit * hit
                    // Scaling from the anchored side keeps that edge pinned, so pills grow inward.
                    scaleX = sc; scaleY = sc; transformOrigin = TransformOrigin(if (layout.left) 0f else 1f, 0.5f)
                }
                .clip(RoundedCornerShape(50))
                .background(if (isHot) t.action else t.surface)
                .padding(start = 7.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RoleIcon(s.id, null, selected = isHot, tint = if (isHot) t.onAction else t.text, size = 15.dp)
            Text(modeById(s.id).shortTitle(), color = if (isHot) t.onAction else t.text,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1)
        }
    }
    // Name pill that follows the pointer.
    if (hot != null) {
        val mode = modeById(hot)
        // Keeps the name pill at least 100 px above the dot; coerceIn throws if edgeTop + 24
        // exceeds dot.y - 100.
        val y = state.pointer.y.coerceIn(layout.edgeTop + 24f, layout.dot.y - 100f)
        // 172 px in from whichever side the switcher sits on.
        val px = if (layout.left) 172f else layout.width - 172f
        Row(
            Modifier
                .anchorAt(px, y, remember(layout) { { _: Density, cw: Int, ch: Int -> IntOffset(if (layout.left) 0 else cw, ch / 2) } })
                .clip(RoundedCornerShape(18.dp))
                .background(t.surface)
                .padding(start = 10.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(t.action), contentAlignment = Alignment.Center) {
                RoleIcon(hot, null, selected = true, tint = t.onAction, size = 20.dp)
            }
            // Titles longer than 18 characters fall back to the short title.
            Text(if (mode.title.length > 18) mode.shortTitle() else mode.title,
                color = t.text, fontWeight = FontWeight.Bold, maxLines = 1,
                style = MaterialTheme.typography.titleLarge)
        }
    }
}
