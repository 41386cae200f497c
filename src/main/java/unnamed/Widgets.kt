package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torvitra.pitwall.protocol.Field
import com.torvitra.pitwall.protocol.WearLink

private val Ink = ColorProvider(Color(0xFF18191D))
private val Light = ColorProvider(Color.White)
private val Volt = ColorProvider(Color(0xFFD0FA40))

@Composable
private fun Card(vararg lines: String, modifier: GlanceModifier = GlanceModifier) {
    Column(
        modifier = modifier.fillMaxSize().background(Ink).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(lines.first(), style = TextStyle(color = Volt, fontSize = 16.sp, fontWeight = FontWeight.Bold))
        lines.drop(1).forEach { Text(it, style = TextStyle(color = Light, fontSize = 13.sp)) }
    }
}

/** A value of the Bike source's telemetry, or null while unknown; read again when the source changes. */
@Composable
private fun live(field: Int): Int? {
    SourceRegistry.version.collectAsState().value
    return SourceRegistry.telemetry(SourceKind.Bike)?.takeIf { it.has(field) }?.get(field)
}

/** The saved parked spot; read again when a new one is saved. */
@Composable
private fun parkedSpot(context: Context): WearLink.Parked? {
    AppServices.parked.collectAsState().value
    return GpsTracker.parked(context)
}

/** The link status in words and the odometer when known. */
class BikeWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) = provideContent {
        val odo = live(Field.ODO_DECI_KM)?.let { "%.1f km".format(it / 10.0) }
        Card(*listOfNotNull(LinkState.status.collectAsState().value.words, odo).toTypedArray())
    }
}

/** Fuel and range: live while the link streams, else from the parked spot. */
class FuelWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) = provideContent {
        val streaming = LinkState.status.collectAsState().value == LinkStatus.STREAMING
        val parked = parkedSpot(context)
        val fuel = (if (streaming) live(Field.FUEL_PCT) else null) ?: parked?.fuelPct
        val range = (if (streaming) live(Field.RANGE_KM) else null) ?: parked?.rangeKm
        Card("Fuel ${fuel?.let { "$it%" } ?: "--"}", "Range ${range?.let { "$it km" } ?: "--"}")
    }
}

/** Opens the parked spot in a maps app, as the watch does. */
class FindBikeWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) = provideContent {
        val parked = parkedSpot(context)
        val lat = parked?.lat
        val lon = parked?.lon
        if (lat == null || lon == null) {
            Card("Find bike", "No parking spot yet")
        } else {
            val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lon?q=$lat,$lon(Your bike)"))
            Card("Find bike", modifier = GlanceModifier.clickable(actionStartActivity(geo)))
        }
    }
}

internal suspend fun updateWidgets(context: Context) {
    BikeWidget().updateAll(context)
    FuelWidget().updateAll(context)
    FindBikeWidget().updateAll(context)
}
