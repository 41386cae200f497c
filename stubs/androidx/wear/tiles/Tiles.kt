/*
 * Stand-in for androidx.wear.tiles, which no registry here serves: the members that ParkedTile and
 * WearState call. The tile host's entry, the system asking the service for its tile, is
 * onTileRequest; an update request is a broadcast to the host.
 */
package androidx.wear.tiles

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.wear.protolayout.LayoutElementBuilders.LayoutElement
import androidx.wear.protolayout.material3.ColorScheme
import androidx.wear.protolayout.material3.MaterialScope
import kotlinx.coroutines.runBlocking

object RequestBuilders {
    class TileRequest
}

object TileBuilders {
    class TimelineEntry(val layout: LayoutElement)
    class Timeline(val entries: List<TimelineEntry>)
    class Tile(val timeline: Timeline)
}

fun tile(timeline: TileBuilders.Timeline) = TileBuilders.Tile(timeline)

fun timeline(entry: TileBuilders.TimelineEntry) = TileBuilders.Timeline(listOf(entry))

fun timelineEntry(layout: LayoutElement) = TileBuilders.TimelineEntry(layout)

abstract class TileService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /** The tile host asks for this service's tile. */
    abstract fun onTileRequest(requestParams: RequestBuilders.TileRequest): TileBuilders.Tile

    companion object {
        const val ACTION_REQUEST_UPDATE = "androidx.wear.tiles.action.REQUEST_UPDATE"

        fun getUpdater(context: Context) = TileUpdater(context)
    }
}

class TileUpdater(private val context: Context) {
    /** Tells the tile host that the tile of [tileService] is out of date. */
    fun requestUpdate(tileService: Class<out TileService>) {
        context.sendBroadcast(
            Intent(TileService.ACTION_REQUEST_UPDATE)
                .putExtra(Intent.EXTRA_COMPONENT_NAME, ComponentName(context, tileService)),
        )
    }
}

abstract class Material3TileService(
    private val allowDynamicTheme: Boolean,
    private val defaultColorScheme: ColorScheme,
) : TileService() {
    abstract suspend fun MaterialScope.tileResponse(requestParams: RequestBuilders.TileRequest): TileBuilders.Tile

    override fun onTileRequest(requestParams: RequestBuilders.TileRequest): TileBuilders.Tile =
        runBlocking { MaterialScope(this@Material3TileService, defaultColorScheme).tileResponse(requestParams) }
}
