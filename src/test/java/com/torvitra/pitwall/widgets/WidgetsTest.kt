/*
 * Checks what the bike, fuel and find-bike Glance widgets display by composing each receiver's
 * widget at 200x100 dp, applying it to real Robolectric views and collecting the text in those
 * views. Each test feeds state either through a bike connection, via frames built by
 * FrameBuilder.live, or through a parked spot saved with GpsTracker. The last test goes through
 * the system update path, with WorkManager, bound widget ids and polling, instead of composing
 * directly.
 */
package com.torvitra.pitwall.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.compose
import androidx.work.Configuration
import androidx.work.WorkManager
import com.torvitra.pitwall.Bike
import com.torvitra.pitwall.protocol.FrameBuilder
import com.torvitra.pitwall.protocol.WearLink
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Executors
import unnamed.GpsTracker
import unnamed.LinkState
import unnamed.LinkStatus

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * JUnit creates a new test class instance for each test method, so every test starts from its
     * own Bike.
     */
    private val bike = Bike()
    private val app = bike.app
    /**
     * The assertions show the first two values as "Fuel 36%" and "Range 122 km", and the two
     * doubles as the geo coordinates.
     */
    private val parked = WearLink.Parked(36, 122, 12.97, 77.59, 5L, false)

    /**
     * Collects text depth-first in child order, so assertions compare lists in layout order. Views
     * that are neither a TextView nor a ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Checks the view itself before its children, depth-first, and returns the first view with a
     * click listener. It returns null when no view in the tree has one.
     */
    private fun clickable(v: View): View? =
        v.takeIf { it.hasOnClickListeners() } ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { clickable(g.getChildAt(it)) } }

    /** The receiver's widget as Glance draws it, applied to real views. */
    private fun draw(receiver: GlanceAppWidgetReceiver): View =
        runBlocking { receiver.glanceAppWidget.compose(app, size = DpSize(200.dp, 100.dp)) }.apply(app, FrameLayout(app))

    @Test
    fun bikeWidgetShowsStatusAndOdometer() {
        // With no connection, only the status line is drawn and no odometer is shown.
        assertEquals(listOf("No bike paired"), texts(draw(BikeWidgetReceiver())))
        // The assertion below shows 123_456 rendered as "12345.6 km", so the odometer argument
        // counts tenths of a kilometre.
        bike.connect().send(ByteArray(20).also { FrameBuilder.live(it, 30, 123_456, 40, 90, 10, -1, 30, 3000) })
        assertEquals(listOf("Live", "12345.6 km"), texts(draw(BikeWidgetReceiver())))
    }

    @Test
    fun fuelWidgetPrefersLiveOverParked() {
        // With neither a live frame nor a saved spot, both lines show "--".
        assertEquals(listOf("Fuel --", "Range --"), texts(draw(FuelWidgetReceiver())))
        GpsTracker.save(app, parked)
        assertEquals(listOf("Fuel 36%", "Range 122 km"), texts(draw(FuelWidgetReceiver())))
        // Live fuel over the parked one; the range falls back to the parked spot until the bike sends it.
        bike.connect().send(ByteArray(20).also { FrameBuilder.live(it, 30, 1, 40, 90, 10, -1, 30, 3000) })
        assertEquals(listOf("Fuel 40%", "Range 122 km"), texts(draw(FuelWidgetReceiver())))
    }

    @Test
    fun findBikeWidgetOpensTheParkedSpot() {
        val none = draw(FindBikeWidgetReceiver())
        assertEquals(listOf("Find bike", "No parking spot yet"), texts(none))
        // The widget has no tap target until a parking spot exists.
        assertNull(clickable(none))
        GpsTracker.save(app, parked)
        clickable(draw(FindBikeWidgetReceiver()))!!.performClick()
        // Runs the main looper so that the click's launch has happened before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val geo = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, geo.action)
        assertEquals("geo:12.97,77.59?q=12.97,77.59(Your bike)", geo.data.toString())
    }

    @Test
    fun statusAndParkedSpotUpdateTheWidgets() {
        // The widget session runs as WorkManager work on this single executor thread, which is why
        // shows() polls instead of asserting once.
        WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        val widgets = AppWidgetManager.getInstance(app)
        // The system's APPWIDGET_UPDATE to one receiver (Robolectric's broadcast would reach all three).
        fun bind(id: Int, receiver: GlanceAppWidgetReceiver) {
            // Registers the id with the shadow manager so that getViewFor can later return that
            // widget's views.
            shadowOf(widgets).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver.javaClass) })
            receiver.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        }
        fun shows(id: Int, text: String) {
            // Polls up to 200 times, advancing looper time by 50 ms and sleeping 20 ms each time,
            // which gives at least about 4 s of real time before failing.
            repeat(200) {
                if (shadowOf(widgets).getViewFor(id)?.let { text in texts(it) } == true) return
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20) // WorkManager's own thread runs the widget session
            }
            // The failure message lists the texts the widget last showed, or null if it has no
            // views.
            throw AssertionError("widget $id: ${shadowOf(widgets).getViewFor(id)?.let(::texts)}, not $text")
        }
        bind(1, BikeWidgetReceiver()); bind(2, FuelWidgetReceiver())
        shows(1, "No bike paired"); shows(2, "Fuel --")
        bike.connect()
        shows(1, "Connecting")
        // The final assertion requires the link status to read WAITING_FOR_BIKE after the
        // controller is destroyed.
        bike.controller.destroy()
        GpsTracker.save(app, parked)
        shows(2, "Fuel 36%")
        assertEquals(LinkStatus.WAITING_FOR_BIKE, LinkState.status.value)
    }
}
