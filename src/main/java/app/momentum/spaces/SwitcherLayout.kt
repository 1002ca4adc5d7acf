package app.momentum.spaces

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The pure geometry of a radial switcher layout: where each favourite is drawn, and which
 * one a point lands on. Coordinates and angles only. Edge lays out the full `all` list
 * instead of `favourites`.
 */
internal class SwitcherLayout private constructor(
    val style: SwitcherStyle,
    val slots: List<Slot>,
    /** anchor dot */
    val dot: Offset,
    val width: Float,
    val height: Float,
    val left: Boolean,
    // geometry beyond the slot centres
    val deckSpan: Float = 0f,      // deck total fan arc span, degrees
    val deckPivotY: Float = 0f,    // deck pivot y, px
    val edgeTop: Float = 0f,       // edge ladder top, px
    val edgeRow: Float = 0f,       // edge row height, px
    val orbitCentre: Offset = Offset.Zero, // orbit ring centre, px
) {
    // mirrors x offsets for a left-edge layout
    private val sx = if (left) -1f else 1f

    /**
     * Which slot a release/position at [p] picks, or null when none is picked. Orbit follows
     * the swipe angle from [start] instead; it cancels within [ORBIT_DEAD] of it.
     */
    fun hit(p: Offset, start: Offset): String? {
        if (slots.isEmpty()) return null
        return when (style) {
            SwitcherStyle.ARC -> {
                // A release within 40px of the anchor cancels before any slot is considered.
                if (distance(p, dot) < CANCEL) return null
                nearest(p, max = 66f)
            }
            SwitcherStyle.BUBBLE -> {
                if (distance(p, dot) < CANCEL) return null
                nearest(p, max = 58f)
            }
            SwitcherStyle.STACK -> {
                // Rows stack upward from the dot; below the first row or too far sideways picks nothing.
                if (p.y > dot.y - 46f) return null
                if (abs(p.x - dot.x) > 230f) return null
                // Inverts slot y = dot.y - 84 - i*56. For example, p.y = dot.y - 140 gives 1.
                val col = (dot.y - 84f - p.y) / 56f
                val i = col.roundToInt().coerceIn(0, slots.size - 1)
                slots[i].id
            }
            SwitcherStyle.DECK -> {
                // Pick by the swipe ANGLE about the pivot, scaled across the total fan span.
                if (p.y > dot.y - 46f) return null
                // 0 degrees points straight up from the pivot and grows to the right. The same
                // convention is used when the cards are placed in build.
                val el = degrees(atan2(p.x - width / 2f, deckPivotY - p.y))
                // One card gives span 0, so a step of 1 avoids dividing by zero. The result is
                // then coerced to index 0.
                val step = if (slots.size > 1) deckSpan / (slots.size - 1) else 1f
                // Inverts the build-time angle el = (span/2 - i*step)*sx. For example, 5 cards
                // give span 24 and step 6, so el = 0 (straight above the pivot) maps to (12 - 0)/6
                // = 2, the middle card.
                val relPerItem = (deckSpan / 2f - el * sx) / step
                val i = relPerItem.roundToInt().coerceIn(0, slots.size - 1)
                slots[i].id
            }
            SwitcherStyle.EDGE -> {
                if (distance(p, dot) < CANCEL) return null
                if (p.y > dot.y - 40f) return null
                // Rows are edgeRow tall and start at edgeTop, so flooring gives the row containing
                // p. Points above or below the ladder clamp to the end rows.
                val i = floor((p.y - edgeTop) / edgeRow).toInt().coerceIn(0, slots.size - 1)
                slots[i].id
            }
            SwitcherStyle.ORBIT -> {
                val ax = p.x - start.x
                val ay = p.y - start.y
                if (hypot(ax.toDouble(), ay.toDouble()).toFloat() < ORBIT_DEAD) return null
                // Turns atan2's range of -180..180 (0 pointing right, -90 pointing up on screen)
                // into 0..360 measured clockwise from straight up. This matches slot i being
                // placed at -90 + i*360/n.
                val ang = (degrees(atan2(ay, ax)) + 90f + 360f) % 360f
                val seg = 360f / slots.size
                // Rounding can yield slots.size near 360. The modulo wraps that back to slot 0,
                // e.g. n=4, ang=350 gives 3.89, which rounds to 4 and wraps to 0.
                val i = (ang / seg).roundToInt() % slots.size
                slots[i].id
            }
            SwitcherStyle.CLASSIC -> null
        }
    }

    /** True when a touch should CANCEL rather than pick (released back over the anchor, or —
     *  for orbit — settled back near where the finger arrived). */
    fun inCancelZone(p: Offset, start: Offset): Boolean {
        if (style == SwitcherStyle.ORBIT) {
            // Orbit measures from where the finger arrived, not from the anchor dot.
            return hypot((p.x - start.x).toDouble(), (p.y - start.y).toDouble()).toFloat() < ORBIT_DEAD
        }
        return distance(p, dot) < CANCEL
    }

    private fun nearest(p: Offset, max: Float): String? {
        // The closest slot wins, but only if it lies within max of p.
        val best = slots.minByOrNull { distance(p, Offset(it.x, it.y)) }
        return best?.takeIf { distance(p, Offset(it.x, it.y)) < max }?.id
    }

    companion object {
        const val CANCEL = 40f
        const val ORBIT_DEAD = 22f
        const val ORBIT_RADIUS = 118f

        /**
         * Lay out [favourites] in [style], anchored at [dot], on a [width]x[height] screen.
         * [all] is laid out instead for the Edge ladder, which runs from [top] down to just
         * above the dot; [top] also caps the Arc ring radii.
         */
        fun build(
            style: SwitcherStyle,
            favourites: List<String>,
            all: List<String>,
            dot: Offset,
            width: Float,
            height: Float,
            left: Boolean,
            top: Float,
        ): SwitcherLayout {
            val sx = if (left) -1f else 1f
            return when (style) {
                SwitcherStyle.ARC -> SwitcherLayout(style, rings(favourites, dot, sx, top), dot, width, height, left)
                SwitcherStyle.BUBBLE -> SwitcherLayout(style, arc(favourites, dot, sx, 114f, 182f), dot, width, height, left)
                SwitcherStyle.STACK -> {
                    val gap = 56f
                    val bottom = dot.y - 84f
                    val slots = favourites.mapIndexed { i, id ->
                        Slot(id, dot.x, bottom - i * gap)
                    }
                    SwitcherLayout(style, slots, dot, width, height, left)
                }
                SwitcherStyle.DECK -> {
                    val spread = 6f
                    // The fan widens 6 degrees per extra card, capped at 40. For example, 3 cards
                    // give 12 degrees and 8 cards give 40 rather than 42.
                    val span = minOf(40f, spread * (favourites.size - 1))
                    val pivotY = dot.y + 151f
                    val radius = 296f
                    val slots = favourites.mapIndexed { i, id ->
                        val el = (span / 2f - if (favourites.size > 1) i * span / (favourites.size - 1) else 0f) * sx
                        val a = radians(el)
                        Slot(id, width / 2f + sin(a) * radius, pivotY - cos(a) * radius, el)
                    }
                    SwitcherLayout(style, slots, dot, width, height, left, deckSpan = span, deckPivotY = pivotY)
                }
                SwitcherStyle.EDGE -> {
                    val bottom = dot.y - 60f
                    val gap = (bottom - top) / all.size
                    val ex = if (left) 12f else width - 12f
                    val slots = all.mapIndexed { i, id ->
                        Slot(id, ex, top + (i + 0.5f) * gap)
                    }
                    SwitcherLayout(style, slots, dot, width, height, left, edgeTop = top, edgeRow = gap)
                }
                SwitcherStyle.ORBIT -> {
                    val cx = width / 2f
                    // The centre's y is rounded to whole pixels.
                    val cy = (height * 0.47f).roundToInt().toFloat()
                    val centre = Offset(cx, cy)
                    val slots = favourites.mapIndexed { i, id ->
                        val a = radians(-90f + i * 360f / favourites.size)
                        Slot(id, cx + cos(a) * ORBIT_RADIUS, cy + sin(a) * ORBIT_RADIUS)
                    }
                    SwitcherLayout(style, slots, dot, width, height, left, orbitCentre = centre)
                }
                SwitcherStyle.CLASSIC -> SwitcherLayout(style, emptyList(), dot, width, height, left)
            }
        }

        // --- bubble: two-ring fan, mirrored by sx on the left edge ---
        private fun arc(ids: List<String>, dot: Offset, sx: Float, rIn: Float, rOut: Float): List<Slot> {
            val n = ids.size
            // Up to 4 ids all go on the inner ring. With 5 or more, 3 go inside and the rest
            // outside, e.g. 7 gives 3 inner and 4 outer.
            val inner = if (n <= 4) n else 3
            val outer = n - inner
            val innerAngles = when {
                inner >= 4 -> spread(inner, -94f, -152f)
                else -> spread(inner, -98f, -150f)
            }
            val outerAngles = when {
                outer >= 4 -> spread(outer, -92f, -156f)
                else -> spread(outer, -100f, -150f)
            }
            return ids.mapIndexed { i, id ->
                val isInner = i < inner
                val el = if (isInner) innerAngles[i] else outerAngles[i - inner]
                val a = radians(el)
                val r = if (isInner) rIn else rOut
                // -90 degrees points straight up and -180 points away from the edge. Multiplying
                // cos by sx mirrors the fan on the left edge.
                Slot(id, dot.x + cos(a) * sx * r, dot.y + sin(a) * r)
            }
        }

        // --- arc: up to three rings (2, 3, then the rest), radii capped to stay below top ---
        private fun rings(ids: List<String>, dot: Offset, sx: Float, top: Float): List<Slot> {
            // Ring angles are chosen from the ring's cap, not from how many ids remain. With 4
            // ids, the second ring's 2 ids take the first two of its 3 angles (-100 and -125).
            val caps = listOf(2, 3, maxOf(0, ids.size - 5))
            val radii = listOf(112f, 186f, 260f)
            val out = mutableListOf<Slot>()
            var idx = 0
            for ((ri, cnt) in caps.withIndex()) {
                if (cnt <= 0 || idx >= ids.size) continue
                // Shrinks the ring so its top stays 40px below top.
                val r = radii[ri].coerceAtMost(dot.y - top - 40f)
                val angles = when (cnt) {
                    1 -> listOf(-125f)
                    2 -> listOf(-105f, -145f)
                    else -> if (cnt <= 3) spread(cnt, -100f, -150f) else spread(cnt, -96f, -154f)
                }
                for (ang in angles) {
                    if (idx >= ids.size) break
                    val a = radians(ang)
                    out.add(Slot(ids[idx], dot.x + cos(a) * sx * r, dot.y + sin(a) * r))
                    idx++
                }
            }
            return out
        }

        // k angles evenly spaced from a0 to a1 (degrees)
        private fun spread(k: Int, a0: Float, a1: Float): List<Float> = when {
            k <= 0 -> emptyList()
            k == 1 -> listOf((a0 + a1) / 2f)
            else -> List(k) { i -> a0 + (a1 - a0) * i / (k - 1) }
        }

        fun distance(a: Offset, b: Offset): Float =
            hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()

        private fun degrees(r: Float) = r * 180f / PI.toFloat()
        private fun radians(d: Float) = d * PI.toFloat() / 180f
    }
}
