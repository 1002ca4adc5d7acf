package app.momentum.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/** The dock content GlassDock records, and where it sits on screen, for GlassSurface to blur. */
internal class Backdrop(
    val layer: GraphicsLayer,
    val origin: Offset,
    val enabled: Boolean,
)
