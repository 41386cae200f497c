package com.torvitra.pitwall.protocol

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/**
 * Deterministic closed-loop test route around a fixed origin, giving GPS positions for
 * the demo ride. No map dependency.
 */
object DemoRoute {
    private const val LAT0 = 12.9716
    private const val LON0 = 77.5946

    private const val M_PER_DEG_LAT = 111_320.0
    private const val STEPS = 720
    private const val RX_M = 1300.0
    private const val RY_M = 900.0
    /**
     * A degree of longitude shortens with latitude, so meters per degree scale by cos(LAT0).
     */
    private val M_PER_DEG_LON = M_PER_DEG_LAT * cos(LAT0 * PI / 180.0)

    /** Signed square root — gives the loop square-ish corners. */
    private fun superellipse(v: Double) = sign(v) * abs(v).pow(0.5)

    /**
     * STEPS + 1 points, so point STEPS comes back to point 0 and closes the loop.
     */
    private val xs = DoubleArray(STEPS + 1) { i ->
        val ang = 2 * PI * i / STEPS
        RX_M * superellipse(cos(ang))
    }
    private val ys = DoubleArray(STEPS + 1) { i ->
        val ang = 2 * PI * i / STEPS
        RY_M * superellipse(sin(ang))
    }
    // Cumulative arc length along the polyline.
    private val cum = DoubleArray(STEPS + 1).also { c ->
        for (i in 1..STEPS) c[i] = c[i - 1] + hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1])
    }

    /** Total loop length in meters. */
    val lengthM: Double get() = cum[STEPS]

    /** Position (lat, lon) at arc distance [distanceM] along the looped route. */
    fun at(distanceM: Double): Pair<Double, Double> {
        // Double modulo maps negative and over-long distances into 0 until lengthM.
        val d = ((distanceM % lengthM) + lengthM) % lengthM
        var seg = 0
        var segHi = STEPS
        // Binary search for the segment with cum[seg] <= d < cum[segHi].
        while (segHi - seg > 1) {
            val mid = (seg + segHi) / 2
            if (cum[mid] <= d) seg = mid else segHi = mid
        }
        // Avoids division by zero on a zero-length segment.
        val frac = if (cum[segHi] > cum[seg]) (d - cum[seg]) / (cum[segHi] - cum[seg]) else 0.0
        val xm = xs[seg] + frac * (xs[segHi] - xs[seg])
        val ym = ys[seg] + frac * (ys[segHi] - ys[seg])
        return (LAT0 + ym / M_PER_DEG_LAT) to (LON0 + xm / M_PER_DEG_LON)
    }
}
