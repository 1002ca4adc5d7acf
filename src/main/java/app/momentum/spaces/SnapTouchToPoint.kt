package app.momentum.spaces

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import app.momentum.account.PageCurl

/** Snap the touch point for a turn to the given point, constrained to the page. */
private suspend fun snapTouchToPoint(
    touch: Animatable<Offset, AnimationVector2D>,
    forward: Boolean,
    pos: Offset,
    c: PageCurl.Pt,
    twoUp: Boolean,
    turning: Rect,
    spineX: Float,
) {
    // Forward turns never start past the corner's x; single-page back turns mirror x across the
    // turning page's right edge, e.g. 100 with right 400 gives -200.
    val x =
        when {
            forward -> pos.x.coerceAtMost(c.x)
            twoUp -> pos.x
            else -> 2 * pos.x - turning.right
        }
    touch.snapTo(constrain(spineX, turning, Offset(x, pos.y), c))
}

/** [o] held within the turning page's curl limits, like the reader's own constrain. */
internal fun constrain(spineX: Float, turning: Rect, o: Offset, c: PageCurl.Pt): Offset =
    PageCurl.constrain(PageCurl.Pt(o.x, o.y), c, spineX, turning.top, turning.bottom).let { Offset(it.x, it.y) }
