package app.momentum.account

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Geometry for a two-page curl: the sheet is clipped about a fold line with [clip], and the lifted
 * flap is mirrored across that line with [Fold.reflect] / [Fold.matrix]. The whole curl is derived
 * from a single corner plus the pointer. Everything here is plain data + functions.
 *
 * Points are in **spread space**: x right, **y down**.
 */
object PageCurl {

    /** A point / vector in spread space (x right, y down). */
    data class Pt(val x: Float, val y: Float) {
        operator fun minus(o: Pt) = Pt(x - o.x, y - o.y)
        operator fun plus(o: Pt) = Pt(x + o.x, y + o.y)
        operator fun times(k: Float) = Pt(x * k, y * k)
        fun dot(o: Pt) = x * o.x + y * o.y
        val length: Float get() = hypot(x, y)
    }

    /**
     * The folding line: boundary `mid`, with unit `normal`; a point's `side` is `(p − mid)·normal`,
     * so `side > 0` is the under-flap that folds back. [reflect] mirrors a point across the line.
     */
    data class Fold(val mid: Pt, val normal: Pt) {
        fun side(p: Pt): Float = (p - mid).dot(normal)

        fun reflect(p: Pt): Pt = p - normal * (2f * side(p))

        /**
         * The reflection as a 2×3 affine values array (row-major: a, b, tx, c, d, ty): the same
         * single reflection [reflect] applies.
         */
        fun matrix(): FloatArray {
            val nx = normal.x
            val ny = normal.y
            // The translation is 2(mid·n)·n, because reflect(p) = p − 2(p·n)n + 2(mid·n)n. For
            // example, mid (10,0) with normal (1,0) gives a = −1, b = 0, c = 1 and tx = 20, so x'
            // = 20 − x.
            val e = 2f * mid.dot(normal)
            val a = 1f - 2f * nx * nx // M[0][0]
            val b = -2f * nx * ny // M[0][1] = M[1][0]
            val c = 1f - 2f * ny * ny // M[1][1]
            return floatArrayOf(a, b, nx * e, b, c, ny * e)
        }
    }

    /**
     * The fitted corner target for [touch]: the touch is kept within the page width of the spine
     * point at the corner's height, and within the page diagonal of the spine point on the opposite
     * edge.
     *
     * @param corner the corner being turned — its `x` gives the page width, its `y` picks the edge.
     * @param spineX the spine's x.
     * @param top the y of the page top.
     * @param bottom the y of the page bottom.
     */
    fun constrain(touch: Pt, corner: Pt, spineX: Float, top: Float, bottom: Float): Pt {
        val maxSpan = abs(corner.x - spineX)
        var c = touch
        // Cap the tip distance from the spine (keeping the touch's direction).
        val fromSpine = c - Pt(spineX, corner.y)
        if (fromSpine.length > maxSpan && fromSpine.length > 0f) {
            c = Pt(spineX, corner.y) + fromSpine * (maxSpan / fromSpine.length)
        }
        // Cap the distance from the spine point on the edge opposite the corner.
        val pivot = if (corner.y <= top) Pt(spineX, bottom) else Pt(spineX, top)
        // This is the page diagonal. A page 100 wide and 140 tall gives about 172.
        val maxDist = hypot(maxSpan, bottom - top)
        val offset = c - pivot
        if (offset.length > maxDist && offset.length > 0f) {
            c = pivot + offset * (maxDist / offset.length)
        }
        return c
    }

    /**
     * The folding line for a corner + a (constrained) touch, or null when the touch is within half a
     * unit of the corner: the line is the perpendicular bisector of the corner→touch segment, boundary
     * at its midpoint.
     */
    fun fold(corner: Pt, touch: Pt): Fold? {
        val s = corner - touch
        val len = s.length
        // Below half a unit there is no usable direction to normalize.
        if (len < 0.5f) return null
        // The normal points from the touch toward the corner, so the corner's side is len/2 > 0
        // and the corner lies on the lifted flap.
        return Fold(mid = (corner + touch) * 0.5f, normal = s * (1f / len))
    }

    /**
     * Sutherland–Hodgman clip of the spread polygon to one side of the fold. `lifted = true` →
     * the lifted under-flap (`side > 0`, folds back); `false` → the resting page (zero/negative).
     */
    fun clip(poly: List<Pt>, fold: Fold, lifted: Boolean): List<Pt> {
        fun inside(p: Pt): Boolean = if (lifted) fold.side(p) > 0f else fold.side(p) <= 0f
        val out = ArrayList<Pt>()
        for (i in poly.indices) {
            val cur = poly[i]
            // The modulo wraps the last vertex back to the first, closing the polygon. An empty
            // polygon yields an empty result.
            val nxt = poly[(i + 1) % poly.size]
            val curIn = inside(cur)
            val nxtIn = inside(nxt)
            if (curIn) out.add(cur)
            if (curIn != nxtIn) {
                val sc = fold.side(cur)
                val sn = fold.side(nxt)
                // Intersection with the fold boundary (side = 0) along the segment.
                out.add(cur + (nxt - cur) * (sc / (sc - sn)))
            }
        }
        return out
    }

    /** A rect as the polygon Top-Left, Top-Right, Bottom-Right, Bottom-Left. */
    fun rect(left: Float, top: Float, right: Float, bottom: Float): List<Pt> =
        listOf(Pt(left, top), Pt(right, top), Pt(right, bottom), Pt(left, bottom))

    /** Shoelace polygon area. */
    fun area(poly: List<Pt>): Float {
        var s = 0f
        for (i in poly.indices) {
            val a = poly[i]
            val b = poly[(i + 1) % poly.size]
            s += a.x * b.y - b.x * a.y
        }
        // The absolute value makes the result independent of winding order.
        return abs(s) / 2f
    }

    /**
     * Curl of the lifted half in `[0,1]` — `0` flat, `1` fully turned: the corner's horizontal
     * travel toward its mirrored position across the spine, halved and clamped.
     */
    fun progress(corner: Pt, touch: Pt, spineX: Float): Float {
        val span = abs(corner.x - spineX)
        // Corner x 200 with the spine at 100 gives span 100. A touch at x 100 gives 0.5, and a
        // touch at x 0 (the mirrored corner) gives 1.
        return if (span == 0f) 0f else (abs(corner.x - touch.x) / (2f * span)).coerceIn(0f, 1f)
    }

    /** The corner once a turn commits: the corner mirrored across the spine. */
    fun turned(corner: Pt, spineX: Float): Pt = Pt(2f * spineX - corner.x, corner.y)
}
