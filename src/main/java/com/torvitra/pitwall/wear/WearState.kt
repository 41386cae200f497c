/*
 * Holds the watch's view of the phone link: the live ride as an in-memory flow, and the parked
 * summary as a flow backed by shared preferences. Phone messages start, update and end a ride,
 * trigger haptic alerts and drive watch-face updates. Parked Data Layer items are decoded, saved
 * as text and pushed to the tile and the face. The first ride message after none posts an
 * ongoing-activity notification, which the ride-end message cancels.
 */
package com.torvitra.pitwall.wear

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.wear.ongoing.OngoingActivity
import androidx.wear.ongoing.Status
import androidx.wear.tiles.TileService
import com.torvitra.pitwall.protocol.WearLink
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Live link state for the watch UI. Fed by [PhoneListener]; the ongoing-activity
 * notification is shown from the receive callback.
 */
object WearState {
    private val _ride = MutableStateFlow<WearLink.Ride?>(null)
    val ride = _ride.asStateFlow()

    private val _parked = MutableStateFlow<WearLink.Parked?>(null)
    val parked = _parked.asStateFlow()

    fun load(context: Context) {
        // Preferences are read only while memory is empty; if decodeParked yields null, the value
        // stays null and the next call reads preferences again.
        if (_parked.value == null) {
            _parked.compareAndSet(null, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("parked", null)
                ?.toByteArray()
                ?.let(WearLink::decodeParked))
        }
    }

    fun onMessage(context: Context, path: String, data: ByteArray) {
        when (path) {
            WearLink.PATH_RIDE -> WearLink.decodeRide(data)?.let { ride ->
                val newRide = _ride.value == null
                _ride.value = ride
                if (newRide) showOngoing(context, ride)
                FaceUpdates.ride(context, ride)
            }
            WearLink.PATH_RIDE_END -> {
                _ride.value = null
                context.getSystemService(NotificationManager::class.java)
                    .cancel(RIDE_NOTIFICATION)
                FaceUpdates.ride(context, null)
            }
            WearLink.PATH_ALERT -> Haptics.play(context, String(data))
        }
    }

    fun onParked(context: Context, data: ByteArray) {
        _parked.value = WearLink.decodeParked(data)
        // The raw payload is kept as text so that load can turn it back into bytes after a
        // restart.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(
            "parked",
            data.decodeToString(),
        ).apply()
        // A failure while requesting the tile update is caught, so the face update below still
        // runs.
        runCatching {
            TileService.getUpdater(context).requestUpdate(ParkedTile::class.java)
        }
        // Fuel level with its range number for the watch face.
        _parked.value?.let { FaceUpdates.fuel(context, it.fuelPct, it.rangeKm) }
    }

    private const val PREFS = "pitwall_wear"
    private const val CHANNEL = "ride"
    private const val RIDE_NOTIFICATION = 1

    fun parkedNow(context: Context): WearLink.Parked? {
        load(context)
        return _parked.value
    }

    private fun showOngoing(context: Context, ride: WearLink.Ride) {
        // Without notification permission the ride is still tracked in the flow, just not shown as
        // an ongoing activity.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Ride in progress", NotificationManager.IMPORTANCE_LOW),
        )
        val openApp = openApp(context)
        val title = if (ride.demo) "Demo ride" else "Riding"
        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_pitwall)
            .setContentTitle(title)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .setContentIntent(openApp)
        // Stopwatch counts from the ride start on its own.
        val rideStartElapsed = SystemClock.elapsedRealtime() -
            (System.currentTimeMillis() - ride.startMs)
        // If the ride began 60,000 ms ago by wall clock and elapsedRealtime now reads 500,000, the
        // stopwatch base is 440,000, so it starts out one minute in.
        val status = Status.Builder()
            .addTemplate("#time#")
            .addPart("time", Status.StopwatchPart(rideStartElapsed))
            .build()
        OngoingActivity.Builder(context, RIDE_NOTIFICATION, builder)
            .setStaticIcon(R.drawable.ic_stat_pitwall)
            .setTouchIntent(openApp)
            .setStatus(status)
            .build()
            .apply(context)
        // The ongoing activity is applied to this same builder and ID before posting, so the
        // ride-end cancel of that ID removes it.
        manager.notify(RIDE_NOTIFICATION, builder.build())
    }
}
