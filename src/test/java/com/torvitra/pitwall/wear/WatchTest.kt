/*
 * Robolectric tests for the watch side. A PhoneListener takes messages and data items from the
 * phone, and the tests check what follows: WearState, the MainActivity screen, the ride
 * notification and ongoing activity, alert vibrations, the complication sources and the parked
 * tile. Messages are passed straight to the listener, after which the main looper is idled so
 * posted work runs. Data items are built from Mockito mocks. WearState is a shared object, so
 * fresh() ends any ride and clears the parked value before each test. updates() drains recorded
 * broadcasts, so each check sees only the requests made since the last one. Screens started in a
 * test are destroyed afterwards so they stop observing state.
 */
package com.torvitra.pitwall.wear

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import androidx.wear.ongoing.OngoingActivity
import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.LayoutElementBuilders.LayoutElement
import androidx.wear.tiles.RequestBuilders
import androidx.wear.tiles.TileService
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.NoDataComplicationData
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.MessageEvent
import com.torvitra.pitwall.protocol.WearLink
import com.torvitra.pitwall.texts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built through Robolectric so the service's onCreate has run before any message is delivered.
     */
    private val listener = Robolectric.buildService(PhoneListener::class.java).create().get()
    /**
     * Gear 0 is shown as N, indicator 2 as the left indicator, fuel 35 and range 118. The start
     * time is computed from the clock when the instance is built.
     */
    private val ride = WearLink.Ride(62, 0, 35, 118, 1234, System.currentTimeMillis() - 90_000, true, 6200, 2)
    private val parked = WearLink.Parked(36, 122, 12.97, 77.59, 5L, false)

    /**
     * Wraps the path and bytes in a MessageEvent with a fixed request id and source node. Then
     * idles the main looper, so work the listener posts has run before the test reads any state.
     */
    private fun message(path: String, data: ByteArray) {
        listener.onMessageReceived(object : MessageEvent {
            override fun getPath() = path
            override fun getData() = data
            override fun getRequestId() = 1
            override fun getSourceNodeId() = "phone"
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds one TYPE_CHANGED event whose item URI carries the path under the phone node. Also
     * verifies that the listener releases the buffer after reading it.
     */
    private fun dataItem(path: String, data: ByteArray) {
        val item = mock(DataItem::class.java)
        `when`(item.uri).thenReturn(Uri.parse("wear://phone$path"))
        `when`(item.data).thenReturn(data)
        val event = mock(DataEvent::class.java)
        `when`(event.type).thenReturn(DataEvent.TYPE_CHANGED)
        `when`(event.dataItem).thenReturn(item)
        val buffer = mock(DataEventBuffer::class.java)
        `when`(buffer.iterator()).thenReturn(mutableListOf(event).iterator())
        listener.onDataChanged(buffer)
        verify(buffer).release()
    }

    /** Complication update requests sent since the last call, by data source class. */
    private fun updates(): List<String> = shadowOf(app).broadcastIntents.mapNotNull { i ->
        i.extras?.keySet()?.firstNotNullOfOrNull { k -> (i.extras!!.get(k) as? android.content.ComponentName)?.className?.substringAfterLast('.') }
    }.also { shadowOf(app).clearBroadcastIntents() }

    /** The watch's state as a new process has it. */
    private fun forgetParked() {
        // Only the in-memory flow is cleared through reflection; the parked test still expects
        // parkedNow(app) to return the value afterwards.
        @Suppress("UNCHECKED_CAST")
        (WearState::class.java.getDeclaredField("_parked").apply { isAccessible = true }.get(WearState) as MutableStateFlow<WearLink.Parked?>).value = null
    }

    /**
     * Blocks on the suspending request for a ranged-value complication with id 1, and the !! turns
     * a null answer into a test failure.
     */
    private fun complication(source: androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService): ComplicationData =
        runBlocking { source.onComplicationRequest(ComplicationRequest(1, ComplicationType.RANGED_VALUE, false))!! }

    /**
     * Returns the value, text and title as strings, with text and title resolved at the current
     * time; a missing text or title stays null.
     */
    private fun ComplicationData.texts() = (this as RangedValueComplicationData).let { c ->
        listOf(c.value.toString(), c.text?.getTextAt(app.resources, Instant.now()), c.title?.getTextAt(app.resources, Instant.now()))
    }

    /**
     * Every activity started is kept here so closeScreens can take it down after the test.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * setup() takes the activity through create, start and resume to a visible screen.
     */
    private fun start(intent: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }

    /** Closed as the system would: a screen left running recomposes on the next test's ride. */
    @After
    fun closeScreens() = started.forEach { it.pause().stop().destroy() }

    /**
     * Leaves each test with no ride and nothing parked in memory, whatever an earlier test did to
     * the shared WearState.
     */
    @Before
    fun fresh() {
        // Animations off, as in a test device's settings: the indicator glow repeats forever.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // A ride-end message clears a ride that an earlier test left running.
        message("/pitwall/ride-end", ByteArray(0))
        forgetParked()
        // Throws away the broadcasts the reset itself caused.
        updates()
    }

    @Test
    fun rideMessagesDriveTheScreenNotificationAndComplications() {
        // With notification permission granted, a ride is expected to post notification 1 and an
        // ongoing activity.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Fuel 34 is this test's own: FaceUpdates keeps the last fuel across the tests' process.
        val ride = ride.copy(fuelPct = 34)
        message("/pitwall/ride", WearLink.encode(ride))
        assertEquals(ride, WearState.ride.value)
        val shown = texts(start().get())
        // The screen shows speed 62, gear N, fuel 34 %, the 1234 field as 123.4 km, DEMO, and the
        // left indicator text.
        assertTrue(shown.toString(), shown.containsAll(listOf("62", "N", " 34%", " 123.4 km", "DEMO", "Left indicator on")))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Demo ride", nm.getNotification(1).extras.getString("android.title"))
        assertNotNull(OngoingActivity.recoverOngoingActivity(app))
        // The first ride asks all three ride-driven complications to update, in this order.
        assertEquals(listOf("RideComplication", "SignalsComplication", "FuelComplication"), updates())

        // The same values again ask for nothing; a new gear asks the ride complication alone.
        message("/pitwall/ride", WearLink.encode(ride.copy(rpm = 6250)))
        assertEquals(emptyList<String>(), updates())
        message("/pitwall/ride", WearLink.encode(ride.copy(gear = 2)))
        assertEquals(listOf("RideComplication"), updates())

        // Ending the ride removes it, cancels notification 1, and the screen falls back to the
        // parked layout with its KM RANGE label.
        message("/pitwall/ride-end", ByteArray(0))
        assertNull(WearState.ride.value)
        assertNull(nm.getNotification(1))
        assertTrue(texts(start().get()).contains("KM RANGE"))
    }

    @Test
    fun noNotificationWithoutPermission() {
        // With permission denied, the ride state still updates but no notification of any kind is
        // posted.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        message("/pitwall/ride", WearLink.encode(ride))
        assertEquals(ride, WearState.ride.value)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun alertsVibrate() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // Each alert name has its own vibration. "indicator" gives two 70 ms pulses 110 ms apart,
        // "fuel_low" one 600 ms buzz, and any other name 250 ms.
        message("/pitwall/alert", "indicator".toByteArray())
        assertArrayEquals(longArrayOf(0, 70, 110, 70), vibrator.pattern)
        message("/pitwall/alert", "fuel_low".toByteArray())
        assertEquals(600, vibrator.milliseconds)
        message("/pitwall/alert", "other".toByteArray())
        assertEquals(250, vibrator.milliseconds)
    }

    @Test
    fun parkedItemIsKeptAndShown() {
        // An item on another path is ignored, even when it holds valid parked bytes.
        dataItem("/pitwall/other", WearLink.encode(parked.copy(fuelPct = 1)))
        assertNull(WearState.parked.value)
        dataItem("/pitwall/parked", WearLink.encode(parked))
        assertEquals(parked, WearState.parked.value)
        // A parked item asks the tile and the fuel complication to update, in this order.
        assertEquals(listOf("ParkedTile", "FuelComplication"), updates())
        forgetParked()
        // With the in-memory value cleared, parkedNow still returns the parked state for the given
        // context.
        assertEquals(parked, WearState.parkedNow(app))
        val shown = texts(start().get())
        assertTrue(shown.toString(), shown.containsAll(listOf(" 36%", "122", "KM RANGE")))
        // With no range, the screen shows -- where the number was.
        dataItem("/pitwall/parked", WearLink.encode(parked.copy(rangeKm = null)))
        assertTrue(texts(start().get()).contains("--"))
    }

    @Test
    fun findBike() {
        // Opening with find = true while nothing is parked shows a toast instead of starting a
        // maps app.
        start(Intent().putExtra("find", true))
        assertEquals("No parking spot yet", ShadowToast.getTextOfLatestToast())
        dataItem("/pitwall/parked", WearLink.encode(parked))
        val controller = start(Intent().putExtra("find", true))
        // The geo URI centres on the parked coordinates and labels that point as the bike.
        val geo = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, geo.action)
        assertEquals("geo:12.97,77.59?q=12.97,77.59(Your bike)", geo.data.toString())
        // A recreated screen doesn't open the maps app again.
        shadowOf(app).clearNextStartedActivities()
        controller.recreate()
        assertNull(shadowOf(app).nextStartedActivity)
        // With activity resolution checked, nothing handles the geo intent, so a new intent on the
        // running screen ends in the no-maps toast.
        shadowOf(app).checkActivities(true)
        controller.newIntent(Intent().putExtra("find", true))
        assertEquals("No maps app on this watch", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun complications() {
        val rideSource = Robolectric.buildService(RideComplication::class.java).create().get()
        val signals = Robolectric.buildService(SignalsComplication::class.java).create().get()
        val fuel = Robolectric.buildService(FuelComplication::class.java).create().get()
        // With no ride and nothing parked, the ride and fuel sources give no data, while signals
        // still answers with 0 and Parked.
        assertTrue(complication(rideSource) is NoDataComplicationData)
        assertTrue(complication(fuel) is NoDataComplicationData)
        assertEquals(listOf("0.0", "Parked", null), complication(signals).texts())
        dataItem("/pitwall/parked", WearLink.encode(parked))
        // Fuel shows the parked item's 36 % and its 122 km range.
        assertEquals(listOf("36.0", "36%", "122 km"), complication(fuel).texts())
        message("/pitwall/ride", WearLink.encode(ride.copy(rpm = 13_500, rangeKm = null)))
        // A value of rpm 13 500 is reported as 12 000, so the ride value is capped there. Its text
        // is the gear and its title the speed.
        assertEquals(listOf("12000.0", "N", "62"), complication(rideSource).texts())
        assertNotNull((complication(rideSource) as RangedValueComplicationData).tapAction)
        assertEquals(listOf("3.0", "Left indicator on", null), complication(signals).texts())
        // While riding, fuel comes from the ride at 35 %. With the ride's range null, the 122 km
        // comes from the parked item.
        assertEquals(listOf("35.0", "35%", "122 km"), complication(fuel).texts())
        assertEquals(listOf(0, 1, 5, 3, 7), listOf(null, 0, 1, 2, 3).map { i -> SignalsComplication.value(i?.let { ride.copy(indicator = it) }) })
        // The ride preview shows gear 3 while the current ride is in N, so previews don't follow
        // the live ride.
        assertEquals(listOf("6200.0", "3", "62"), rideSource.getPreviewData(ComplicationType.RANGED_VALUE)!!.texts())
        assertEquals(listOf("36.0", "36%", "122 km"), fuel.getPreviewData(ComplicationType.RANGED_VALUE).texts())
        assertEquals(listOf("0.0", "Parked", null), signals.getPreviewData(ComplicationType.RANGED_VALUE)!!.texts())
    }

    @Test
    fun parkedTile() {
        val tile = Robolectric.buildService(ParkedTile::class.java).create().get()
        // Expects exactly one timeline entry and returns its layout.
        fun layout() = tile.onTileRequest(RequestBuilders.TileRequest()).timeline.entries.single().layout
        // Collects text elements depth first, each parent's text before its children's.
        fun LayoutElement.texts(): List<String> = listOfNotNull(text) + children.flatMap { it.texts() }
        // Without a parked item, the tile shows placeholders for range and fuel.
        assertEquals(listOf("Pitwall", "--", "KM RANGE", "Fuel --", "Find bike"), layout().texts())
        dataItem("/pitwall/parked", WearLink.encode(parked))
        // The root is expected to have title, card and button as its first three children,
        // destructured in that order.
        val (title, card, button) = layout().children
        assertEquals(listOf("Pitwall", "122", "KM RANGE", "Fuel 36%", "Find bike"), title.texts() + card.texts() + button.texts())
        // The card opens MainActivity with no extras, while the button opens it with find = true,
        // the extra the findBike test shows starts maps.
        val open = card.clickable!!.onClick as ActionBuilders.LaunchAction
        val find = button.clickable!!.onClick as ActionBuilders.LaunchAction
        assertEquals(MainActivity::class.java.name, open.component.className)
        assertTrue(open.extras.isEmpty())
        assertEquals(MainActivity::class.java.name, find.component.className)
        assertEquals(true, find.extras.getValue("find").value)
        // Receiving the parked item requested a tile update, and it is the first broadcast
        // recorded since fresh() cleared the list.
        assertEquals(TileService.ACTION_REQUEST_UPDATE, shadowOf(app).broadcastIntents.first().action)
    }
}
