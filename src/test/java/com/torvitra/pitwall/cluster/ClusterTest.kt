/*
 * Robolectric tests that drive the phone-side cluster relays through a connected Bike and check
 * the frames written to it. Navigation notifications reach MapsBridge through LabsListener. Media
 * sessions are followed through the same listener. Phone-state broadcasts reach CallRelay through
 * PhoneStateReceiver. Each event is followed by bike.idle() so queued writes land before
 * bike.lastWritten() is read, and a marker frame sent beforehand lets a test prove that nothing
 * newer was written. Feature flags live in the app's preferences and are written with commit()
 * before the event they should enable or block.
 */
package com.torvitra.pitwall.cluster

import android.app.Notification
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Process
import android.service.notification.StatusBarNotification
import com.torvitra.pitwall.Bike
import com.torvitra.pitwall.protocol.CallStatus
import com.torvitra.pitwall.protocol.ClusterFrames
import com.torvitra.pitwall.protocol.Frame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import unnamed.AppSettings
import unnamed.CallRelay
import unnamed.ClusterChannel
import unnamed.MapsBridge

@RunWith(RobolectricTestRunner::class)
class ClusterTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own connected Bike, and
     * its app context backs the preferences and system services used below.
     */
    private val bike = Bike().connect()
    private val prefs = AppSettings(bike.app).prefs
    /**
     * Used only as a byte-for-byte comparison target, so it needs nothing beyond differing from
     * every frame the tests expect to be written.
     */
    private val marker = ClusterFrames.customMessage("marker")

    /** Marks TX, so that a later check tells whether anything else was written. */
    private fun mark() = ClusterChannel.send(marker)

    /**
     * Passes only while the marker is still the newest write, which means no frame followed the
     * last mark().
     */
    private fun assertNothingSent() = assertArrayEquals(marker, bike.lastWritten())

    /**
     * Posts one notification straight into a newly created LabsListener, without going through the
     * system, then idles so any frame it causes is written. The defaults model an ongoing
     * notification from the maps package whose sub text means 72 minutes and 4.5 km to go. The pkg
     * and ongoing parameters let later calls post notifications that must be ignored.
     */
    private fun maps(title: String, text: String, sub: String = "1 hr 12 min · 4,5 km", pkg: String = "com.google.android.apps.maps", ongoing: Boolean = true) {
        val n = Notification.Builder(bike.app, "nav").setContentTitle(title).setContentText(text).setSubText(sub).setOngoing(ongoing).build()
        val listener = Robolectric.buildService(LabsListener::class.java).create().get()
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L))
        bike.idle()
    }

    /** The last nav frame as (to the turn, minutes, remaining, arrow, prefix). */
    private fun nav() = bike.lastWritten().let { listOf(Frame.u16(it, 2), Frame.u16(it, 4), Frame.u24(it, 6), Frame.u8(it, 9), Frame.u8(it, 14)) }

    @Test
    fun mapsTurnsReachTheCluster() {
        prefs.edit().putBoolean("labs", true).putBoolean("labs_nav", true).commit()
        maps("300 m", "Turn left onto Main Street")
        // Title "300 m" gives 300 to the turn, "1 hr 12 min" gives 72 minutes, "4,5 km" gives
        // 4500, and "Turn left" is expected to give prefix 3.
        assertEquals(listOf(300, 72, 4500, 0, 3), nav())
        // The same cue within a second is not sent again; after a second it is.
        mark(); maps("300 m", "Turn left onto Main Street"); assertNothingSent()
        // Moving the last send time a second into the past lets the repeated cue through without
        // the test having to sleep.
        MapsBridge.lastSentAt -= 1_000
        maps("300 m", "Turn left onto Main Street"); assertEquals(3, nav()[4])
        // A sub text with only "5 min" gives 5 minutes and 0 remaining, and the title "1,2 km"
        // with a comma decimal gives 1200; "Turn right" is expected as prefix 4.
        maps("1,2 km", "Turn right", "5 min"); assertEquals(listOf(1200, 5, 0, 0, 4), nav())
        // The title repeats on every pass, so each iteration rewinds lastSentAt again; "Continue
        // straight" and "Head north" both expect prefix 5, and "Keep on" expects 1.
        for ((words, prefix) in listOf("Continue straight" to 5, "Head north" to 5, "Keep on" to 1)) {
            MapsBridge.lastSentAt -= 1_000
            maps("80 m", words); assertEquals(prefix, nav()[4])
        }
        // An arrival text is expected to zero the distance and the prefix and set arrow 34, while
        // minutes and remaining keep the sub text's 72 and 4500.
        maps("Main Street", "You will arrive at your destination"); assertEquals(listOf(0, 72, 4500, 34, 0), nav())

        // None of the next five must write anything: a title with no distance, another package, a
        // notification that isn't ongoing, labs_nav off, and labs off with labs_nav on.
        mark()
        maps("5 min", "Main Street")
        maps("300 m", "Turn left", pkg = "com.example.other")
        maps("300 m", "Turn left", ongoing = false)
        prefs.edit().putBoolean("labs_nav", false).commit(); maps("300 m", "Turn left")
        prefs.edit().putBoolean("labs_nav", true).putBoolean("labs", false).commit(); maps("300 m", "Turn left")
        assertNothingSent()
        // The number and the unit are passed separately: a comma or a point works as the decimal
        // mark, km is scaled by 1000, metres pass through, and a non-number gives null.
        assertEquals(listOf(1200, 1500, 300, null), listOf("1,2" to "km", "1.5" to "km", "300" to "m", "x" to "m").map { MapsBridge.parseDistance(it.first, it.second) })
    }

    @Test
    fun mediaFollowsThePlayingSession() {
        // Each controller wraps a new MediaSession token, and the shadow sets the playback state
        // that the listener sees when it picks a session.
        fun controller(state: Int) = MediaController(bike.app, MediaSession(bike.app, "player").sessionToken).also {
            shadowOf(it).setPlaybackState(PlaybackState.Builder().setState(state, 0, 1f).build())
        }
        val paused = controller(PlaybackState.STATE_PAUSED)
        val playing = controller(PlaybackState.STATE_PLAYING)
        val sessions = shadowOf(bike.app.getSystemService(MediaSessionManager::class.java))
        // The paused controller is listed first, so picking the playing one shows that the choice
        // goes by playback state and not by list order.
        sessions.addController(paused); sessions.addController(playing)
        val listener = Robolectric.buildService(LabsListener::class.java).create().get()
        // Connecting is expected to pick the playing controller and hold it in
        // MapsBridge.controller.
        listener.onListenerConnected()
        assertEquals(playing, MapsBridge.controller)

        shadowOf(playing).executeOnMetadataChanged(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Road Song").build())
        bike.idle(); assertArrayEquals(ClusterFrames.musicTitle("Road Song"), bike.lastWritten())
        shadowOf(playing).executeOnMetadataChanged(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_ARTIST, "The Band").build())
        bike.idle(); assertArrayEquals(ClusterFrames.musicArtist("The Band"), bike.lastWritten())
        // A position of 65 000 ms appears as bytes 5 and 6 = 1 and 5, that is 1 min 5 s. The state
        // byte is 1 for paused, 0 for playing and 2 for stopped, while byte 1 stays 0x60.
        for ((state, code) in listOf(PlaybackState.STATE_PAUSED to 1, PlaybackState.STATE_PLAYING to 0, PlaybackState.STATE_STOPPED to 2)) {
            shadowOf(playing).executeOnPlaybackStateChanged(PlaybackState.Builder().setState(state, 65_000, 1f).build())
            bike.idle(); assertEquals(listOf(0x60, code, 1, 5), bike.lastWritten().let { listOf(it[1], it[3], it[5], it[6]).map(Byte::toInt) })
        }

        // A new list moves the callback: the old controller's changes no longer reach the cluster.
        sessions.clearControllers(); sessions.addController(paused)
        // After the list is replaced, the only remaining controller becomes the tracked one.
        assertEquals(paused, MapsBridge.controller)
        mark()
        // Metadata from the dropped controller must no longer produce a frame.
        shadowOf(playing).executeOnMetadataChanged(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Old").build())
        bike.idle(); assertNothingSent()
        // Disconnecting the listener clears the tracked controller.
        listener.onListenerDisconnected()
        assertNull(MapsBridge.controller)
    }

    @Test
    fun callsReachTheCluster() {
        // CallRelay's fields belong to a shared object, so they are reset here to keep a call
        // state from an earlier test from leaking in.
        CallRelay.callStatus = CallStatus.IDLE; CallRelay.missedCalls = 0
        // Delivers a PHONE_STATE broadcast directly to a new receiver, carrying the given state
        // and number, then idles so any frame is written.
        fun phone(state: String, number: String? = null) {
            PhoneStateReceiver().onReceive(bike.app, Intent("android.intent.action.PHONE_STATE").putExtra("state", state).putExtra("incoming_number", number))
            bike.idle()
        }
        // Advances the main looper by one keepalive period so that a keepalive frame is written.
        // Returns byte 15 read unsigned and byte 10, which the asserts compare with a call status
        // and a missed-call count.
        fun keepalive() = bike.run {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(Frame.KEEPALIVE_MS))
            lastWritten().let { listOf(it[15].toInt() and 0xFF, it[10].toInt()) }
        }
        // While calls_on_cluster is unset, a ring followed by idle must write nothing.
        mark()
        phone("RINGING", "+919876543210"); phone("IDLE")
        assertNothingSent()
        prefs.edit().putBoolean("calls_on_cluster", true).commit()
        phone("RINGING", "+919876543210")
        // The leading +91 is dropped, so the caller frame carries the remaining ten digits.
        assertArrayEquals(ClusterFrames.caller("9876543210"), bike.lastWritten())
        assertEquals("Caller · 9876543210", ClusterFrames.describe(bike.lastWritten()))
        // Going off-hook shows IN_CALL on the next keepalive, and hanging up then shows ENDED,
        // with the missed count still 0.
        phone("OFFHOOK"); assertEquals(listOf(CallStatus.IN_CALL, 0), keepalive())
        phone("IDLE"); assertEquals(listOf(CallStatus.ENDED, 0), keepalive())
        // With cluster_missed on, a ring that goes back to idle without being answered counts as
        // one missed call.
        prefs.edit().putBoolean("cluster_missed", true).commit()
        phone("RINGING", "+919876543210"); phone("IDLE")
        assertEquals(listOf(CallStatus.ENDED, 1), keepalive())
    }
}
