/*
 * Encodes the turn-signal state of the current ride as a number from 0 to 7 on a ranged-value
 * complication, with a matching label as both text and content description. The live request and
 * the preview both go through signals; the preview passes null, so it shows "Parked" at 0.
 */
package com.torvitra.pitwall.wear

import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService
import com.torvitra.pitwall.protocol.Indicator
import com.torvitra.pitwall.protocol.WearLink

/** Turn-signal state as a ranged value from 0 to 7. */
class SignalsComplication : SuspendingComplicationDataSourceService() {
    override suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData? =
        signals(WearState.ride.value)

    override fun getPreviewData(type: ComplicationType): ComplicationData? = signals(null)

    companion object {
        // 0 parked; otherwise 1, plus 2 for the left signal and 4 for the right.
        fun value(r: WearLink.Ride?): Int {
            if (r == null) return 0
            // Worked values: no indicator gives 1, left gives 3, right gives 5 and hazard gives 2
            // + 1 + 4 = 7, because hazard sets both the left and the right terms.
            return (if (r.indicator == Indicator.LEFT || r.indicator == Indicator.HAZARD) 2 else 0) + 1 +
                (if (r.indicator == Indicator.RIGHT || r.indicator == Indicator.HAZARD) 4 else 0)
        }

        fun signals(r: WearLink.Ride?): ComplicationData {
            // Hazard is checked before left and right so it gets its own label; any other
            // indicator value reads "Riding".
            val label = when {
                r == null -> "Parked"
                r.indicator == Indicator.HAZARD -> "Hazards on"
                r.indicator == Indicator.LEFT -> "Left indicator on"
                r.indicator == Indicator.RIGHT -> "Right indicator on"
                else -> "Riding"
            }
            return RangedValueComplicationData.Builder(
                value = value(r).toFloat(),
                min = 0f,
                max = 7f,
                contentDescription = text(label),
            )
                .setText(text(label))
                .build()
        }
    }
}
