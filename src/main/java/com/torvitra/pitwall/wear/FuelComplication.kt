/*
 * Supplies a fuel complication as a ranged value from 0 to 100 percent. It shows the percentage as
 * text, the range in kilometres as the title, a fuel icon and a tap action that opens the app.
 * Live ride data wins over the stored parked record field by field, and the preview uses fixed
 * sample values.
 */
package com.torvitra.pitwall.wear

import android.content.Context
import android.graphics.drawable.Icon
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.MonochromaticImage
import androidx.wear.watchface.complications.data.NoDataComplicationData
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService

class FuelComplication : SuspendingComplicationDataSourceService() {

    override suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData {
        val r = WearState.ride.value
        val parked = WearState.parkedNow(this)
        // If neither the ride nor the parked record has a fuel percentage, the complication
        // reports no data.
        val fuel = r?.fuelPct ?: parked?.fuelPct ?: return NoDataComplicationData()
        // Range is picked separately from fuel, so ride fuel can pair with the parked range when
        // the ride carries none.
        return fuel(this, fuel, r?.rangeKm ?: parked?.rangeKm)
    }

    override fun getPreviewData(type: ComplicationType): ComplicationData = fuel(this, 36, 122)

    private fun fuel(context: Context, pct: Int, rangeKm: Int?): ComplicationData {
        val desc = text("Fuel $pct%${rangeKm?.let { ", $it km range" } ?: ""}")
        return RangedValueComplicationData.Builder(
            pct.toFloat(), 0f, 100f, desc,
        )
            .setText(text("$pct%"))
            .setTitle(text(rangeKm?.let { "$it km" } ?: "-- km"))
            .setMonochromaticImage(
                MonochromaticImage.Builder(
                    Icon.createWithResource(context, R.drawable.ic_fuel)
                ).build()
            )
            .setTapAction(openApp(context))
            .build()
    }
}
