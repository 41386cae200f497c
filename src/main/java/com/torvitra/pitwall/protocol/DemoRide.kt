package com.torvitra.pitwall.protocol

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Synthetic ride generator: produces a timed stream of 20-byte frames (identity, LIVE,
 * status, trip, TPMS) built with [FrameBuilder], for replay as a demo ride.
 *
 * The VIN and cluster MAC are fictional identifiers.
 *
 * Shape: standstill for the first 8 s, then a speed profile of two sine waves with a
 * stop from 90 s to 105 s of every 150 s, and standstill for the last 15 s.
 */
object DemoRide {
    /** Fictional cluster identity. */
    const val CLUSTER_MAC = "02:00:00:31:00:01"

    const val VIN = "DEMO310RTR0000001"
    private const val START_ODO_DECI_KM = 123_450
    private const val TICK_MS = 100L

    // Speed change limits in km/h per tick.
    private const val ACCEL_PER_TICK = 2.1
    private const val BRAKE_PER_TICK = 3.0

    // Per-gear speed ceilings for the coarse gear mapping (index = gear).
    private val GEAR_TOP_KMH = intArrayOf(0, 25, 45, 70, 95, 120, 160)

    /** Fictional TPMS sensor ids. */
    private val FRONT_SENSOR = byteArrayOf(0x02, 0x00, 0x00, 0x31, 0x00, 0x0F)
    private val REAR_SENSOR = byteArrayOf(0x02, 0x00, 0x00, 0x31, 0x00, 0x0E)

    fun frames(minutes: Int = 6): List<TimedFrame> {
        val out = mutableListOf<TimedFrame>()
        val f = ByteArray(Frame.SIZE)
        // Copies are needed because f is reused and overwritten by every builder call.
        fun emit(t: Long) = out.add(TimedFrame(t, f.copyOf()))

        // --- identity frames at t=0
        FrameBuilder.vin(f, VIN); emit(0)
        FrameBuilder.clusterMac(f, CLUSTER_MAC); emit(0)

        val durationMs = minutes * 60_000L
        var speed = 0.0
        var odo = 0.0
        var maxSpeed = 0
        var prevKmh = 0
        var tempRaw = 38
        // Inclusive range: 6 minutes gives 3601 ticks, from 0 to 360000 ms.
        val ticks = 0..durationMs step TICK_MS

        for (t in ticks) {
            val ts = t / 1000.0
            val stop = ts < 8 || t > durationMs - 15_000 ||
                (ts % 150 in 90.0..105.0)
            val target = when {
                stop -> 0.0
                else -> 62.0 + 28.0 * sin(ts / 23.0 * PI) + 12.0 * sin(ts / 7.0)
            }
            // Move toward the target speed, limited per tick.
            speed = if (target > speed) min(target, speed + ACCEL_PER_TICK) else
                max(target, speed - BRAKE_PER_TICK)
            val kmh = max(0.0, speed).roundToInt()
            // km/h to m/s times a 0.1 s tick, so odo counts meters.
            odo += kmh / 3.6 * (TICK_MS / 1000.0)
            maxSpeed = max(maxSpeed, kmh)
            val gear = if (kmh == 0) 0
                else GEAR_TOP_KMH.indexOfFirst { it >= kmh }.let { if (it < 1) 6 else it }
            // Example: 50 km/h in gear 3 (ceiling 70) gives 2200 + 450000 / 70 = 8628 rpm.
            val rpm = if (kmh == 0) 1450 else (2200 + kmh * 9000 / max(1, GEAR_TOP_KMH[gear])).coerceAtMost(11_500)
            val load = if (kmh == 0) 0 else (18 + (rpm - 2200) / 110).coerceAtMost(100)
            // Every 10 s the raw temperature rises by 2, capped at 92.
            if (t % 10_000 == 0L) tempRaw = (tempRaw + 2).coerceAtMost(92)

            // Meters to tenths of a km: 1234 m gives 12.
            val tripDeciKm = (odo / 100).toInt()
            // Fuel starts at 64 and drops by one every 4 km.
            FrameBuilder.live(f, kmh, START_ODO_DECI_KM + tripDeciKm, 64 - (odo / 4000).toInt(),
                maxSpeed, load, 48, 34, rpm)
            emit(t)

            // 300 and 5000 are multiples of the 100 ms tick, so these branches fire exactly on
            // schedule.
            if (t % 300 == 0L) { // status + trip, every 300 ms
                // This flag is true when speed fell by 2 km/h or more since the previous tick.
                FrameBuilder.status(f, gear, tempRaw, 14, kmh < prevKmh - 1, ts < 3.0,
                    if (ts % 150 in 40.0..70.0) 2 else 0)
                emit(t)
                val rideMinutes = (ts / 60).toInt()
                FrameBuilder.trip(f, 210 - (odo / 1000).toInt(), tripDeciKm,
                    rideMinutes / 60, rideMinutes % 60, 34)
                emit(t)
            }
            if (t % 5000 == 0L) { // TPMS, every 5 s
                FrameBuilder.tpms(f, FRONT_SENSOR, false, 30, 29, 30)
                emit(t)
                FrameBuilder.tpms(f, REAR_SENSOR, true, 33, 31, 30)
                emit(t)
            }
            prevKmh = kmh
        }
        return out
    }

    /** Replay source over the default ride. */
    fun source(speed: Double = 1.0, loop: Boolean = true): FrameSource =
        ReplaySource(frames(), speed, loop)
}
