/*
 * Draws one row of a vertical timeline: a fixed-width time column, a narrow rail carrying a
 * connecting line and an optional dot, and caller-supplied content in the remaining width. The row
 * takes its height from its tallest child, and the rail stretches to that height. Each row draws
 * its own two line halves, so a stack of rows joins into one line, and lineTop and lineBottom can
 * blank a half where the timeline should end.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum

/**
 * One row of the timeline rail: a left time column (start + end), a vertical line +
 * dot, and the card content. [dot] null draws no dot. [ring] draws a larger dot
 * filled with the background and outlined in [dot].
 */
@Composable
private fun TimeRail(
    start: String?,
    end: String?,
    dot: Color?,
    ring: Boolean,
    lineTop: Boolean = true,
    lineBottom: Boolean = true,
    content: @Composable () -> Unit,
) {
    val tk = Momentum.tokens
    // height(IntrinsicSize.Min) gives the row a definite height from its children's intrinsic
    // sizes, which the rail's fillMaxHeight and the weight(1f) line segment need in order to
    // stretch.
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Left time column.
        Column(
            modifier = Modifier.width(66.dp).padding(top = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Either label may be null on its own; with both null the column stays empty but keeps
            // its 66.dp width, so the rail and content stay in the same place.
            if (start != null) {
                // softWrap = false with maxLines = 1 keeps a time on one line even when it is
                // wider than the 66.dp column.
                Text(start, color = tk.text, style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
            }
            if (end != null) {
                Text(end, color = tk.muted, style = MaterialTheme.typography.labelMedium,
                    softWrap = false, maxLines = 1)
            }
        }
        // Rail: a vertical line behind a dot/segment at the card's top.
        Box(modifier = Modifier.width(22.dp).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            // Line — split into two halves (top/bottom) so a dot at the top of the row
            // sits on a single continuous line. A half is transparent when its line
            // flag is off, so the line doesn't run past the ends of the timeline.
            val lineAlpha = 0.35f
            val lineColor = tk.border.copy(alpha = lineAlpha)
            Column(
                modifier = Modifier.fillMaxHeight().align(Alignment.TopCenter),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This fixed 16.dp top half puts the join of the two halves where the dot sits: a
                // plain dot is padded 11.dp down and is 10.dp tall, so its centre is at 11 + 5 =
                // 16.dp, while a ring is 14.dp tall and centres at 18.dp.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(16.dp)
                        .background(if (lineTop) lineColor else Color.Transparent),
                )
                // weight(1f) gives this half all the row height left below the 16.dp segment.
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .weight(1f)
                        .background(if (lineBottom) lineColor else Color.Transparent),
                )
            }
            // The dot is declared after the line column in the same Box, so it is drawn on top of
            // the line.
            if (dot != null) {
                // A ring is filled with the background colour, which hides the line behind it, and
                // its 3.dp border on each side leaves an 8.dp interior.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 11.dp)
                        .size(if (ring) 14.dp else 10.dp)
                        .clip(CircleShape)
                        .background(if (ring) tk.bg else dot)
                        .then(if (ring) Modifier.border(3.dp, dot, CircleShape) else Modifier),
                )
            }
        }
        // Content.
        Box(modifier = Modifier.weight(1f).padding(vertical = 5.dp)) {
            content()
        }
    }
}
