package app.momentum.spaces

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens

/** Draws the thread connector: a vertical stitch down the rail, a horizontal
 *  stitch out from the node and a dot at its end. The vertical stitch stops at
 *  the node for the last part and otherwise runs the full height. */
private class PulseStitchDraw(
    private val tokens: MomentumTokens,
    private val lastPart: Boolean,
) {
  operator fun invoke(scope: DrawScope) {
    val nodeX = with(scope) { 35.dp.toPx() }
    val nodeY = with(scope) { 30.dp.toPx() }
    val color = tokens.selected.copy(alpha = 0.6f)
    // Negative, so the vertical stitch starts 8dp above this area's top edge.
    val top = -with(scope) { 8.dp.toPx() }
    // For the last part the rail stops at the node, 30dp down, not the full height.
    val bottom = if (lastPart) nodeY else scope.size.height
    val spokeEnd = with(scope) { 50.dp.toPx() }
    with(scope) {
      stitch(color, Offset(nodeX, top), Offset(nodeX, bottom))
      stitch(color, Offset(nodeX, nodeY), Offset(spokeEnd, nodeY))
      // The dot sits on the spoke's far end, 50dp from the left.
      drawCircle(color = color, radius = 3.dp.toPx(), center = Offset(spokeEnd, nodeY))
    }
  }
}

/** One stitch of the thread connector: a 2dp dashed line from [from] to [to]. */
private fun DrawScope.stitch(color: Color, from: Offset, to: Offset) {
  drawLine(
      color,
      from,
      to,
      strokeWidth = 2.dp.toPx(),
      cap = StrokeCap.Round,
      pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
  )
}
