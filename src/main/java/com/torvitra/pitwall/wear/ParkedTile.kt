/*
 * Builds the watch tile for the last parked state: the range in kilometres is the card title and
 * the fuel percentage sits beneath it, both read through WearState.parkedNow each time the tile is
 * requested. Tapping the card opens MainActivity, and the edge button opens it with EXTRA_FIND set
 * to true. When no parked data is stored or decodable, both numbers show as "--".
 */
package com.torvitra.pitwall.wear

import android.content.ComponentName
import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.DimensionBuilders
import androidx.wear.protolayout.material3.CardDefaults.filledTonalCardColors
import androidx.wear.protolayout.material3.MaterialScope
import androidx.wear.protolayout.material3.primaryLayout
import androidx.wear.protolayout.material3.text
import androidx.wear.protolayout.material3.textDataCard
import androidx.wear.protolayout.material3.textEdgeButton
import androidx.wear.protolayout.modifiers.clickable
import androidx.wear.protolayout.types.layoutString
import androidx.wear.tiles.Material3TileService
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileBuilders
import androidx.wear.tiles.tile
import androidx.wear.tiles.timeline
import androidx.wear.tiles.timelineEntry

class ParkedTile : Material3TileService(false, Colors) {
    override suspend fun MaterialScope.tileResponse(
        requestParams: RequestBuilders.TileRequest,
    ): TileBuilders.Tile {
        // parkedNow first loads the saved value from shared preferences if memory is empty, so the
        // tile has data after a process restart, before any Data Layer event arrives.
        // WearState.onParked asks the tile updater to refresh this tile, which leads back here.
        val parked = WearState.parkedNow(this@ParkedTile)
        // One component reference serves both tap targets; only the extras differ.
        val openApp = ComponentName(this@ParkedTile, MainActivity::class.java)

        // The response holds a single timeline entry; a parked state with fuel 40 and range 120
        // renders as title "120" and secondary text "Fuel 40%".
        return tile(
            timeline(
                timelineEntry(
                    primaryLayout(
                        mainSlot = {
                            textDataCard(
                                onClick = clickable(ActionBuilders.launchAction(openApp)),
                                colors = filledTonalCardColors(),
                                title = {
                                    text(
                                        (parked?.rangeKm?.toString() ?: "--").layoutString,
                                        typography = 15,
                                    )
                                },
                                content = { text("KM RANGE".layoutString) },
                                secondaryText = {
                                    val fuel = parked?.fuelPct?.let { "$it%" } ?: "--"
                                    text("Fuel $fuel".layoutString)
                                },
                                width = DimensionBuilders.expand(),
                                height = DimensionBuilders.expand(),
                            )
                        },
                        titleSlot = { text(getString(R.string.app_name).layoutString) },
                        bottomSlot = {
                            textEdgeButton(
                                onClick = clickable(
                                    ActionBuilders.launchAction(
                                        openApp,
                                        mapOf(MainActivity.EXTRA_FIND to ActionBuilders.booleanExtra(true)),
                                    ),
                                ),
                            ) {
                                text("Find bike".layoutString)
                            }
                        },
                    ),
                ),
            ),
        )
    }
}
