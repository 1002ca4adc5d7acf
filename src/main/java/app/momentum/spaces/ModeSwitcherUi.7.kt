package app.momentum.spaces

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.momentum.design.Momentum
import app.momentum.design.MotionSpecs
import app.momentum.design.RoleIcon

// One mode's card in the deck: it rises, straightens and grows while hot, and shows the mode's thumbnail.
@Composable
private fun DeckCard(
    slot: Slot,
    dot: Offset,
    appear: () -> Float,
    hot: Boolean,
    thumb: ImageBitmap?,
    z: Int,
) {
    val t = Momentum.tokens
    // Lift runs from 0 to 1 and drives the tilt, rise and scale together, so they animate in step.
    val lift by animateFloatAsState(if (hot) 1f else 0f, MotionSpecs.fastSpatial(), label = "lift")
    val mode = modeById(slot.id)

    // A hot card draws at z 50, above any card whose z is lower.
    Column(
        Modifier
            .anchorAt(slot.x, slot.y)
            .zIndex(if (hot) 50f else z.toFloat())
            .fromDot(slot, dot, appear)
            .graphicsLayer {
                // The tilt keeps 20% of the slot angle at full lift, so a 10° card straightens to
                // 2° while hot.
                rotationZ = slot.angle * (1f - 0.8f * lift)
                // Negative Y moves the card up, by 40dp at full lift.
                translationY = -40.dp.toPx() * lift
                // Grows up to 12%, so the 92×148dp card reaches about 103×166dp on screen.
                val s = 1f + 0.12f * lift
                scaleX = s; scaleY = s
            }
            .size(92.dp, 148.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(t.surface)
            .border(if (hot) 2.dp else 1.dp,
                if (hot) t.action else t.border.copy(alpha = 0.35f),
                RoundedCornerShape(16.dp))
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            RoleIcon(slot.id, null, color = t.text, size = 13.dp)
            // Single line, cut at the card edge without an ellipsis.
            Text(mode.shortTitle(), color = t.text, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Clip,
                softWrap = false)
        }
        // Weight gives the thumbnail all the height left below the title row.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(t.bg)
        ) {
            Thumb(slot.id, thumb, true)
        }
    }
}
