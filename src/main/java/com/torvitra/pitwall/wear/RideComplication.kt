/*
 * Publishes the current ride from WearState as a ranged-value complication, with rpm filling the
 * bar, the gear as text and the speed as title. With no ride in progress the request gets
 * NoDataComplicationData, while the preview is built from a fixed sample ride.
 */
package com.torvitra.pitwall.wear

import android.content.Context
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.NoDataComplicationData
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService
import com.torvitra.pitwall.protocol.WearLink

/** Ride complication: rpm as the range bar, the gear as text, speed in the title. */
class RideComplication : SuspendingComplicationDataSourceService() {
    override suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData {
        val value = WearState.ride.value
        return value?.let { ride(this, it) } ?: NoDataComplicationData()
    }

    override fun getPreviewData(type: ComplicationType): ComplicationData? =
        ride(this, WearLink.Ride(62, 3, 35, 118, 124, 0, true, 6200))

    companion object {
        const val MAX_RPM = 12000f

        // Gear 0 shows as "N" and reads as "neutral" in the content description. Rpm is clamped to
        // 0..12000, so 6000 fills half the bar and 15000 fills it completely while the description
        // still says 15000 rpm.
        fun ride(context: Context, r: WearLink.Ride): ComplicationData {
            val gear = if (r.gear == 0) "N" else r.gear.toString()
            return RangedValueComplicationData.Builder(
                value = r.rpm.toFloat().coerceIn(0f, MAX_RPM),
                min = 0f,
                max = MAX_RPM,
                contentDescription = text(
                    "${r.speedKmh} km/h, ${
                        if (r.gear == 0) "neutral" else "gear $gear"
                    }, ${r.rpm} rpm",
                ),
            )
                .setText(text(gear))
                .setTitle(text(r.speedKmh.toString()))
                .setTapAction(openApp(context))
                .build()
        }
    }
}
