/*
 * Pure layer math: twoFinger reduces two two-finger positions to pan, zoom and rotation deltas
 * that transform applies to a Layer copy with clamps; hit tests a touch against a layer's rotated,
 * scaled box; bringForward and sendBack swap a layer with its neighbour.
 */
package app.momentum.account

import java.util.Collections
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Pure transform math. x,y are the layer center, scale uniform, rotation in degrees. */
object LayerMath {
    /** Returns [dx, dy, zoom, rotation in degrees] between two two-finger positions. */
    fun twoFinger(a0: Pair<Float, Float>, b0: Pair<Float, Float>, a1: Pair<Float, Float>, b1: Pair<Float, Float>): FloatArray {
        // Pan is the shift of the fingers' midpoint between the two positions.
        val c0x = (a0.first + b0.first) / 2; val c0y = (a0.second + b0.second) / 2
        val c1x = (a1.first + b1.first) / 2; val c1y = (a1.second + b1.second) / 2
        // Zoom is d1/d0, so a spacing of 100 then 150 gives 1.5, and a zero starting spacing
        // yields 1.
        val d0 = hypot((b0.first - a0.first).toDouble(), (b0.second - a0.second).toDouble()).toFloat()
        val d1 = hypot((b1.first - a1.first).toDouble(), (b1.second - a1.second).toDouble()).toFloat()
        val r0 = atan2((b0.second - a0.second).toDouble(), (b0.first - a0.first).toDouble()).toFloat()
        val r1 = atan2((b1.second - a1.second).toDouble(), (b1.first - a1.first).toDouble()).toFloat()
        var dRot = Math.toDegrees((r1 - r0).toDouble()).toFloat()
        // Folds the difference into -180..180, so crossing the atan2 seam, say 350, reads as -10.
        while (dRot > 180) dRot -= 360; while (dRot < -180) dRot += 360
        return floatArrayOf(c1x - c0x, c1y - c0y, if (d0 > 0) d1 / d0 else 1f, dRot)
    }

    fun transform(l: Layer, dx: Float, dy: Float, zoom: Float, rotation: Float): Layer {
        // Example: 170 plus 30 gives 200, which the next line folds to -160.
        var rot = (l.rotation + rotation) % 360
        if (rot > 180) rot -= 360; if (rot < -180) rot += 360
        // The centre may sit slightly outside the 0..1 range, and scale stays within 0.2..8.
        return l.copy(x = (l.x + dx).coerceIn(-0.2f, 1.2f), y = (l.y + dy).coerceIn(-0.2f, 1.2f),
            scale = (l.scale * zoom).coerceIn(0.2f, 8f), rotation = rot)
    }

    /** Hit test in fractions: inverse-rotate the touch into the layer's box. */
    fun hit(l: Layer, px: Float, py: Float, boxW: Float, boxH: Float, aspect: Float, slop: Float = 0.02f): Boolean {
        val tx = px - l.x; val ty = (py - l.y) / aspect
        // Undoes the layer's rotation so the touch can be compared with half the scaled box plus
        // slop.
        val r = Math.toRadians(-l.rotation.toDouble())
        val cr = cos(r).toFloat(); val sr = sin(r).toFloat()
        val rx = tx * cr - ty * sr; val ry = tx * sr + ty * cr
        return abs(rx) <= (boxW * l.scale) / 2f + slop && abs(ry) <= (boxH * l.scale) / 2f + slop
    }

    fun bringForward(list: List<Layer>, id: String): List<Layer> {
        val i = list.indexOfFirst { it.id == id }
        if (i < 0 || i == list.lastIndex) return list
        return list.toMutableList().also { Collections.swap(it, i, i + 1) }
    }
    fun sendBack(list: List<Layer>, id: String): List<Layer> {
        val i = list.indexOfFirst { it.id == id }
        if (i <= 0) return list
        return list.toMutableList().also { Collections.swap(it, i, i - 1) }
    }
}
