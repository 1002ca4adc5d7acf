package app.momentum.spaces

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/// Live switcher state: the popup's open/highlight/pointer, the gesture flags
/// (`touching`/`moved`/`start`), and the dot-location and overlay fields the
/// caller fills in (`dotCentreRoot`, `topDp`, `overlay*`, `density`).
class SwitcherState {
    /// Whether the arc is showing.
    var open by mutableStateOf(false)
        private set

    /// The derived hit layout (present while open).
    internal var layout by mutableStateOf<SwitcherLayout?>(null)
        private set

    /// The id of the currently highlighted satellite, if any.
    var hot by mutableStateOf<String?>(null)
        private set

    /// The live pointer position in overlay DP, tracked in Compose state.
    var pointer by mutableStateOf(Offset.Zero)
        private set

    /// True once the pointer has dragged past the commit slop.
    var moved by mutableStateOf(false)
        private set

    /// The press position in overlay DP.
    var start: Offset = Offset.Zero
        private set

    /// True while a touch is down; cleared by `release`.
    var touching by mutableStateOf(false)

    /// Where the dot sits, in root (whole-screen) pixels; the overlay derives
    /// its DP layout from it.
    var dotCentreRoot by mutableStateOf(Offset.Zero)

    /// The dot's radius in DP.
    var dotRadiusDp by mutableStateOf(26f)

    /// The overlay window's top-left in root pixels.
    /// Root pixel -> DP = (px - this) / density.
    var overlayOriginRoot: Offset = Offset.Zero

    /// The overlay's top inset from screen top, in DP.
    var topDp: Float = 96f

    /// Screen density, used to convert root pixels to overlay DP.
    var density: Float = 1f

    /// Convert a root-pixel point to overlay-root DP (the gesture frame).
    fun toDp(root: Offset): Offset = (root - overlayOriginRoot) / density

    /// The dot centre in overlay DP.
    val dotDp: Offset get() = toDp(dotCentreRoot)

    /// Start a touch at `root`: record the press point, reset the drag and
    /// highlight, and mark the touch as down.
    fun press(root: Offset) {
        // `pointer` starts at the press point, so layout hits and slop distance are measured from
        // there.
        start = toDp(root); pointer = start; moved = false; hot = null
        touching = true
    }

    fun follow(root: Offset) { pointer = toDp(root) }

    /// Open the popup with a layout built from the current dot position,
    /// the known favourites and the local mode list (or the whole catalogue).
    fun open(
        style: SwitcherStyle,
        favourites: List<String>,
        left: Boolean,
    ) {
        // Favourites outside the catalogue are dropped. An empty local mode list falls back to
        // every catalogue id.
        layout = SwitcherLayout.build(
            style, favourites.filter { it in getSpaceModes().map { mode -> mode.id } },
            LocalModeList.ids.ifEmpty { getSpaceModes().map { it.id } },
            dotDp, overlayWidthDp, overlayHeightDp, left, topDp,
        )
        // The layout is set before `open`, so a reader that sees `open` also finds a layout.
        open = true
    }

    /// Overlay-window metrics, set by the caller.
    var overlayWidthDp = 0f
    /**
     * `open()` reads these metrics when building the layout, so they need to be set before it is
     * called.
     */
    var overlayHeightDp = 0f

    /// Track the pointer: update the committed flag and the highlight;
    /// returns true iff the highlight changed to a satellite.
    fun track(root: Offset, slop: Float): Boolean {
        // Example: with origin (0, 100), density 2.5 and root point (250, 350), the DP point is
        // (100, 100).
        val point = toDp(root)
        pointer = point
        // `moved` latches here. Only `press` or `close` clears it, so moving back inside the slop
        // does not uncommit.
        if (!moved && SwitcherLayout.distance(point, start) > slop) moved = true
        val newHot = layout?.hit(point, start)
        // Returns true only on a change to a satellite. A change from a satellite to none still
        // updates `hot` but returns false.
        if (newHot == hot) return false
        hot = newHot
        return newHot != null
    }

    /// Tear down the popup, keeping `touching` (the hand may still be down).
    fun close() { open = false; hot = null; layout = null; moved = false }

    /// End the gesture's touch.
    fun release() { touching = false }
}
