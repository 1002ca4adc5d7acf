package app.momentum.account

import kotlin.math.cos
import kotlin.math.sin

/**
 * Pure, Android-free geometry for the photo cropper. Every function is a PURE value transform
 * (no frames, no window):
 *
 *  - normalized coords: cx,cy = crop-rect centre as a fraction of the ORIENTED (rot90-swapped)
 *    base; w,h = size as a fraction of the oriented base.
 *  - EVERY mutation (pan/zoom/aspect/straighten/rot90/resize) re-runs [clamp], guaranteeing
 *    invariants: (a) the rotated crop's bounds stay inside the oriented base, (b) min side ≈5%,
 *    (c) aspect preserved while clamping.
 *  - [corners] maps the crop rect to oriented-base pixel coords.
 *  - aspect is one of: free (unlocked) · original · 1:1 · 4:5 · 16:9 · 9:16.
 */
object CropMath {
    val ASPECTS = listOf("free", "original", "1:1", "4:5", "16:9", "9:16")

    /** Locked ratio for an aspect (null for "free" or any unknown aspect). */
    fun ratio(aspect: String, ow: Float = 1f, oh: Float = 1f): Float? = when (aspect) {
        "1:1", "circle" -> 1f
        "16:9" -> 16f / 9f
        "9:16" -> 9f / 16f
        "4:5" -> 4f / 5f
        "original" -> ow / oh
        else -> null // free
    }

    /**
     * Oriented base (post-rot90) dims in source pixels. Odd rot90 swaps SOURCE w↔h.
     * floorMod keeps parity correct for negative turns.
     */
    fun oriented(srcW: Int, srcH: Int, quarterTurns: Int): Pair<Float, Float> =
        if (Math.floorMod(quarterTurns, 2) == 1) srcH.toFloat() to srcW.toFloat()
        else srcW.toFloat() to srcH.toFloat()

    /** Half-extents (in oriented px) of the axis-aligned bounds of a (wPx×hPx) rect rotated by [angle] degrees. */
    fun halfExtents(wPx: Float, hPx: Float, angle: Float): Pair<Float, Float> {
        val a = Math.toRadians(angle.toDouble())
        val ca = Math.abs(cos(a)).toFloat(); val sa = Math.abs(sin(a)).toFloat()
        // The bounds of a rotated rect span |cos|·w + |sin|·h across. For example, 100×50 at 90°
        // gives half-extents (25, 50).
        return ((ca * wPx + sa * hPx) / 2f) to ((sa * wPx + ca * hPx) / 2f)
    }

    /**
     * Enforce the minimum side (aspect preserved), shrink the rotated crop until its bounds fit the
     * oriented base, then re-centre it inside the base.
     */
    fun clamp(c: Crop, ow: Float, oh: Float, minFraction: Float = 0.05f): Crop {
        var w = c.w * ow   // working size in PX
        var h = c.h * oh
        val minSide = Math.min(ow, oh) * minFraction
        // Min-size ≈5%, aspect preserved.
        val short = Math.min(w, h)
        // Both sides are scaled by the same k, so the aspect holds. For example, with a 1000×1000
        // base the minimum side is 50, so a 25 px short side gives k=2.
        if (short < minSide) { val k = minSide / short; w *= k; h *= k }

        // Shrink (aspect-preserving) until the crop, rotated by its angle, fits the oriented base.
        run {
            val (hw0, hh0) = halfExtents(w, h, c.angle)
            // One uniform factor fixes whichever axis overflows more, capped at 1 so this step
            // never grows the crop. For example, with ow=1000 and hw0=600, k=500/600≈0.83.
            val k = Math.min(1f, Math.min(ow / 2f / hw0, oh / 2f / hh0))
            if (k < 1f) { w *= k; h *= k }
        }
        // Re-centre within the resulting footprint (half-extents shrink with w,h).
        val (hw, hh) = halfExtents(w, h, c.angle)
        // The upper bound is max(hw, ow - hw), so the range stays valid even when the footprint is
        // as wide as the base. For example, with ow=1000 and hw=300, the centre is kept within
        // 300..700 px.
        val cx = (c.cx * ow).coerceIn(hw, Math.max(hw, ow - hw)) / ow
        val cy = (c.cy * oh).coerceIn(hh, Math.max(hh, oh - hh)) / oh
        return c.copy(cx = cx, cy = cy, w = w / ow, h = h / oh)
    }

    /**
     * Largest aspect-locked rect centred, fitting the oriented base (clamped). Also called when
     * the aspect changes. Without a locked ratio the rect covers the whole oriented base.
     */
    fun initial(aspect: String, srcW: Int, srcH: Int, base: Crop = Crop()): Crop {
        val (ow, oh) = oriented(srcW, srcH, base.quarterTurns)
        val r = ratio(aspect, ow, oh) ?: (ow / oh) // free → full base
        var pw: Float; var ph: Float
        // A ratio wider than the base fills the base width, otherwise it fills the height. For
        // example, base 1000×2000 with r=1 gives a 1000×1000 rect.
        if (r > ow / oh) { pw = ow; ph = pw / r } else { ph = oh; pw = ph * r }
        val c = base.copy(aspect = aspect, cx = 0.5f, cy = 0.5f, w = pw / ow, h = ph / oh)
        return clamp(c, ow, oh)
    }

    fun setAspect(c: Crop, aspect: String, srcW: Int, srcH: Int): Crop =
        initial(aspect, srcW, srcH, c)

    fun straighten(c: Crop, angle: Float, srcW: Int, srcH: Int): Crop {
        val (ow, oh) = oriented(srcW, srcH, c.quarterTurns)
        // Re-grow to the largest rect of the current pixel ratio, then let clamp fit it.
        val r = c.w * ow / (c.h * oh)
        val pw: Float; val ph: Float
        // The crop grows back to full size at the current pixel ratio before clamp shrinks it for
        // the new angle, so it can regain size as the angle moves toward 0.
        if (r > ow / oh) { pw = ow; ph = ow / r } else { pw = r * oh; ph = oh }
        val part = c.copy(w = pw / ow, h = ph / oh, angle = angle.coerceIn(-45f, 45f)) // clamp shrinks to fit at this angle
        return clamp(part, ow, oh)
    }

    fun rotate90(c: Crop, srcW: Int, srcH: Int): Crop {
        // With exactly one flip active the quarter-turn runs the other way.
        val sign = if (c.flipH xor c.flipV) -1 else 1
        // Fractions are measured against the swapped base, so w and h trade places and the centre
        // maps (cx, cy) → (1 - cy, cx).
        var p = c.copy(
            cx = 1f - c.cy, cy = c.cx, w = c.h, h = c.w,
            quarterTurns = Math.floorMod(c.quarterTurns + sign, 4),
            angle = c.angle,
        )
        val (ow, oh) = oriented(srcW, srcH, p.quarterTurns)
        // A locked aspect is rebuilt as the largest centred rect, and "original" takes the new
        // oriented ratio. A free crop keeps its shape and is only clamped.
        p = if (c.aspect == "free") clamp(p, ow, oh) else initial(c.aspect, srcW, srcH, p)
        return p
    }

    /**
     * A mirror reverses the sense of rotation, so the straighten angle is negated along with the
     * centre.
     */
    fun flipHorizontal(c: Crop): Crop = c.copy(cx = 1f - c.cx, angle = -c.angle, flipH = !c.flipH)
    fun flipVertical(c: Crop): Crop = c.copy(cy = 1f - c.cy, angle = -c.angle, flipV = !c.flipV)

    /**
     * Drag-pan. The view drag (dx,dy) is rotated by -angle, divided by the display [scale] and
     * normalised to the oriented base; the crop moves against the drag direction.
     */
    fun pan(c: Crop, dx: Float, dy: Float, scale: Float, srcW: Int, srcH: Int): Crop {
        val (ow, oh) = oriented(srcW, srcH, c.quarterTurns)
        val a = Math.toRadians(-c.angle.toDouble())
        val cs = cos(a).toFloat(); val sn = sin(a).toFloat()
        // The drag is rotated by -angle into the crop's axes and divided by scale to get base
        // pixels.
        val ncx = c.cx + (-(dx * cs - dy * sn) / scale) / ow
        val ncy = c.cy + (-(dx * sn + dy * cs) / scale) / oh
        return clamp(c.copy(cx = ncx, cy = ncy), ow, oh)
    }

    // Minimum side enforced by clamp.
    fun zoom(c: Crop, factor: Float, srcW: Int, srcH: Int): Crop {
        val (ow, oh) = oriented(srcW, srcH, c.quarterTurns)
        // Each call is limited to 0.2..5. A factor above 1 shrinks the crop, so w=0.5 with f=2
        // gives 0.25.
        val f = factor.coerceIn(0.2f, 5f)
        return clamp(c.copy(w = c.w / f, h = c.h / f), ow, oh)
    }

    /**
     * Corner/edge resize from a free (aspect-less) drag delta: each side moves independently,
     * re-centred and clamped (which re-snaps minimum-side / stays-in-bounds).
     */
    fun resize(c: Crop, dl: Float, dt: Float, dr: Float, db: Float, srcW: Int, srcH: Int): Crop {
        val (ow, oh) = oriented(srcW, srcH, c.quarterTurns)
        var left = c.cx - c.w / 2 + dl; var right = c.cx + c.w / 2 + dr
        var top = c.cy - c.h / 2 + dt; var bot = c.cy + c.h / 2 + db
        val minAspectAbs = 0.05f
        // The minimum is 0.05 of the base. When dl is non-zero the left edge yields, otherwise the
        // right edge does.
        if (right - left < minAspectAbs) { if (dl != 0f) left = right - minAspectAbs else right = left + minAspectAbs }
        if (bot - top < minAspectAbs) { if (dt != 0f) top = bot - minAspectAbs else bot = top + minAspectAbs }
        return clamp(c.copy(cx = (left + right) / 2, cy = (top + bot) / 2, w = right - left, h = bot - top), ow, oh)
    }

    /**
     * The crop rect's 4 corners in oriented-base pixel coords (x,y), rotated by -angle about the
     * crop centre.
     */
    fun corners(c: Crop, ow: Float, oh: Float): List<Pair<Float, Float>> {
        val a = Math.toRadians(-c.angle.toDouble())
        val cs = cos(a).toFloat(); val sn = sin(a).toFloat()
        val rw = c.w * ow / 2f; val rh = c.h * oh / 2f
        val rcx = c.cx * ow; val rcy = c.cy * oh
        // Before rotation the order is top-left, top-right, bottom-right, bottom-left, with y
        // pointing down.
        return listOf(-rw to -rh, rw to -rh, rw to rh, -rw to rh).map { (ox, oy) ->
            rcx + ox * cs - oy * sn to rcy + ox * sn + oy * cs
        }
    }

    /** Output crop size in real pixels: (wPx, hPx) = (w·ow, h·oh). */
    fun cropPixels(c: Crop, srcW: Int, srcH: Int): Pair<Float, Float> {
        val (ow, oh) = oriented(srcW, srcH, c.quarterTurns)
        return c.w * ow to c.h * oh
    }
}
