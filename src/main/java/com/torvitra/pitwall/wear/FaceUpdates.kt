/*
 * Turns ride and fuel readings into complication refresh requests, asking the system to redraw a
 * data source only when the value it shows has changed. Each private field caches the last sample
 * for one complication. ride() checks the ride and signals caches, then hands fuel on to fuel(),
 * which guards the fuel cache.
 */
package com.torvitra.pitwall.wear

import android.content.ComponentName
import android.content.Context
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester
import com.torvitra.pitwall.protocol.WearLink

/** Remembers the last values shown and asks the system to redraw complications when they change. */
object FaceUpdates {
    private var lastRide: Pair<Int, Int>? = null
    private var lastFuel: Pair<Int?, Int?>? = null
    private var lastSignals: Int = -1

    fun ride(context: Context, r: WearLink.Ride?) {
        // rpm is floored to hundreds and the gear is added, so 4567 rpm in gear 3 keys as 4503 and
        // small rpm changes cause no redraw. A null ride keys as null.
        val rideSample = r?.let { (it.rpm / 100) * 100 + it.gear to it.speedKmh }
        if (rideSample != lastRide) {
            lastRide = rideSample
            request(context, RideComplication::class.java)
        }
        val sig = SignalsComplication.value(r)
        if (sig != lastSignals) {
            lastSignals = sig
            request(context, SignalsComplication::class.java)
        }
        r?.let { fuel(context, it.fuelPct, it.rangeKm) }
    }

    fun fuel(context: Context, pct: Int?, rangeKm: Int?) {
        val sample = pct to rangeKm
        if (sample != lastFuel) {
            lastFuel = sample
            request(context, FuelComplication::class.java)
        }
    }

    // Update failures are ignored.
    private fun request(context: Context, source: Class<*>) {
        try {
            ComplicationDataSourceUpdateRequester.create(
                context, ComponentName(context, source),
            ).requestUpdateAll()
        } catch (_: Throwable) {
        }
    }
}
