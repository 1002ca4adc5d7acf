package app.momentum.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * The constructor is private, so instances can only be created from inside this class.
 */
private class Backdrop private constructor(
    val layer: GraphicsLayer,
    val origin: Offset,
    val enabled: Boolean,
)
