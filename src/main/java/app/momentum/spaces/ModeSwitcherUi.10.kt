package app.momentum.spaces

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.MomentumShapes
import app.momentum.design.MomentumType
import app.momentum.design.MotionSpecs
import app.momentum.design.RoleIcon

// Circular marker anchored at the dot position; its core grows and shows the role icon while an option is hot.
@Composable
private fun DotCopy(cursor: Offset, hotId: String?, dotRadius: Float) {
    val tokens = Momentum.tokens
    // The core grows from 24 dp to 38 dp while an option is hot, so the icon has room; it animates
    // rather than jumping.
    val coreTarget = if (hotId != null) 38f else 24f
    val core by animateFloatAsState(
        coreTarget, MotionSpecs.fastSpatial(),
        label = "core",
    )
    // dotRadius is used directly as dp, so a radius of 28 gives a 56 dp disc. It must be at least
    // 19 for the 38 dp hot core to fit without clipping.
    Box(
        (
            Modifier
                .anchorAt(cursor.x, cursor.y)
                .size((2f * dotRadius).dp)
                .clip(CircleShape)
                .background(tokens.surface)
                .border(1.dp, tokens.border.copy(alpha = 0.40f), CircleShape)
        ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            (
                Modifier
                    .size(core.dp)
                    .clip(CircleShape)
                    .background(
                        if (hotId != null) Brush.linearGradient(listOf(tokens.action, tokens.action))
                        else Brush.radialGradient(
                            listOf(Color(0xFFD7C9FF), tokens.action, Color(0xFF6740C5)),
                        ),
                    )
            ),
            contentAlignment = Alignment.Center,
        ) {
            if (hotId != null) {
                RoleIcon(hotId, null, filled = true, tint = tokens.onAction, size = 20.dp)
            }
        }
    }
}

// Bubble with the hot option's preview; the top padding never drops below 16 dp.
@Composable
private fun PreviewBubble(
    hotId: String?, previews: Map<String, ImageBitmap>,
    mirror: Boolean, optionHeight: Float,
) {
    val tokens = Momentum.tokens
    Box(
        (
            Modifier
                .fillMaxSize()
                .padding(
                    start = 16.dp,
                    top = optionHeight.coerceAtLeast(16f).dp,
                    end = 16.dp,
                )
        ),
        contentAlignment = if (mirror) Alignment.TopEnd else Alignment.TopStart,
    ) {
        AnimatedVisibility(
            visible = hotId != null,
            enter = fadeIn(MotionSpecs.fastEffects()) +
                scaleIn(
                    MotionSpecs.fastSpatial(), initialScale = 0.82f,
                    transformOrigin = TransformOrigin(if (mirror) 0f else 1f, 1f),
                ),
            exit = fadeOut(MotionSpecs.fastEffects()) + scaleOut(targetScale = 0.9f),
        ) {
            Column(
                (
                    Modifier
                        .clip(MomentumShapes.lg)
                        .background(tokens.surface.copy(alpha = 0.94f))
                        .border(1.dp, tokens.border, MomentumShapes.lg)
                ),
            ) {
                // If an option has no preview, or nothing is hot, only the label is shown.
                val bitmap = previews[hotId]
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier
                            .size(width = 188.dp, height = 118.dp)
                            .clip(MomentumShapes.sm),
                        contentScale = ContentScale.Crop,
                    )
                }
                // Only the first character is uppercased, so "focus" shows as "Focus". A null id
                // gives an empty label.
                Text(
                    hotId?.replaceFirstChar { it.uppercase() } ?: "",
                    style = MomentumType.labelSmall,
                    color = tokens.textPrimary,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
    }
}
