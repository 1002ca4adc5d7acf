/*
 * Width breakpoints; columns maps a width to 1, 2 or 3 columns.
 */
package app.momentum.spaces

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Adaptive {
    val MEDIUM = 600.dp
    val EXPANDED = 840.dp
    val READABLE = 840.dp
    val SPLIT = EXPANDED
    /**
     * For example, 700.dp is at least 600 but below 840, so it gives 2.
     */
    fun columns(width: Dp) = when {
        width >= EXPANDED -> 3; width >= MEDIUM -> 2; else -> 1
    }
}
