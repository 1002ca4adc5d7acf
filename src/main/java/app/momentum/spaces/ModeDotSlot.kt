package app.momentum.spaces

import androidx.compose.runtime.Composable

/**
 * One dot to paint: its [content], and [left] telling which side it goes on.
 */
internal class ModeDotSlot(val left: Boolean, val content: @Composable () -> Unit)
