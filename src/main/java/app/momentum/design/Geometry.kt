/*
 * Plain Dp constants with no theming or scaling, read directly by composables.
 */
package app.momentum.design

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared spacing, row heights and corner radii.
 */
object Geometry {
    val gutter = 16.dp
    val wideGutter = 24.dp
    val touch = 48.dp
    val headerMin = 56.dp

    val rowSingle = 56.dp
    val rowTwoLine = 72.dp
    val primaryAction = 56.dp

    // Corner radii.
    val card = 24.dp
    val heroCard = 28.dp
    val sheet = 32.dp
    val groupOuter = 24.dp
    /**
     * With the 4.dp that Brand adds, the wordmark panel gets 12.dp corners.
     */
    val groupInner = 8.dp
    val input = 16.dp

}
