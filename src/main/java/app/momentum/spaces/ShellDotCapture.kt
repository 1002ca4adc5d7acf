/*
 * Wraps spacesShellBodyCapture in a suspend function that takes the same eleven parameters and
 * passes them along in the same order without change.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

/**
 * It adds no logic of its own, so what gets captured and stored comes from spacesShellBodyCapture,
 * and its return type is inferred from that call.
 */
private suspend fun dotCapture(
    settings: SwitcherSettings, nav: TabletNav, model: InboxViewModel, inInbox: MutableState<Boolean>,
    contentSize: MutableState<IntSize>, modeId: MutableState<String>, thumbLayer: GraphicsLayer,
    density: Density, direction: LayoutDirection, thumbs: SnapshotStateMap<String, ImageBitmap>,
    contentLayer: GraphicsLayer,
) = spacesShellBodyCapture(
    settings, nav, model, inInbox, contentSize, modeId, thumbLayer, density, direction,
    thumbs, contentLayer,
)
