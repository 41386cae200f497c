package unnamed

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.service.notification.NotificationListenerService
import android.telephony.TelephonyManager
import com.torvitra.pitwall.protocol.CallStatus
import com.torvitra.pitwall.protocol.ClusterFrames
import kotlinx.coroutines.CoroutineScope

/** One turn-by-turn step as read from the Maps notification. */
data class NavCue(
    @JvmField var distance: Int = 0,
    @JvmField var icon: Int = 0,
    @JvmField var flags: Int = 0,
    @JvmField var etaSeconds: Int = 0,
    @JvmField var remaining: Int = 0,
)

/** Navigation and media state relayed to the cluster. */
object MapsBridge {
    @JvmField var controller: MediaController? = null
    @JvmField var lastCue: NavCue? = null
    @JvmField var lastSentAt = 0L

    /** Sends the followed session's title, artist and play state to the cluster. */
    @JvmField val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)?.let { ClusterChannel.send(ClusterFrames.musicTitle(it)) }
            metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST)?.let { ClusterChannel.send(ClusterFrames.musicArtist(it)) }
        }

        override fun onPlaybackStateChanged(state: PlaybackState?) {
            state ?: return
            val c = controller
            val code = when (state.state) {
                PlaybackState.STATE_PLAYING -> 0
                PlaybackState.STATE_PAUSED -> 1
                else -> 2
            }
            val lengthMs = c?.metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
            ClusterChannel.send(
                ClusterFrames.musicState(code, (state.position / 1000).toInt(), (lengthMs / 1000).toInt(), c?.playbackInfo?.currentVolume ?: 0),
            )
        }
    }

    /** Metres from a number and its unit, "1,2" and "1.2" km alike; null when the number doesn't read. */
    @JvmStatic
    fun parseDistance(number: String, unit: String): Int? {
        val value = number.replace(',', '.').toDoubleOrNull() ?: return null
        return Math.round(if (unit == "km") value * 1000 else value).toInt()
    }
}

/** Follows the playing media session: MapsBridge's callback moves onto its controller. */
class SessionHandler {
    lateinit var owner: NotificationListenerService

    fun onSessions(controllers: List<MediaController>) {
        val next = controllers.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: controllers.firstOrNull()
        val cur = MapsBridge.controller
        if (cur?.sessionToken == next?.sessionToken) return
        cur?.unregisterCallback(MapsBridge.controllerCallback)
        next?.registerCallback(MapsBridge.controllerCallback)
        MapsBridge.controller = next
    }
}

class ActiveSessionsListener : MediaSessionManager.OnActiveSessionsChangedListener {
    lateinit var handler: SessionHandler

    override fun onActiveSessionsChanged(controllers: List<MediaController>?) = handler.onSessions(controllers.orEmpty())
}

/** One PHONE_STATE change: the caller to the cluster, the keepalive's call state, missed calls. */
class CallStateTask(private val context: Context, private val state: String?, private val number: String?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val prefs = AppSettings(context).prefs
        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                CallRelay.ringing = true
                if (number != null && prefs.getBoolean("calls_on_cluster", false)) ClusterChannel.send(ClusterFrames.caller(number))
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                CallRelay.ringing = false
                CallRelay.callStatus = CallStatus.IN_CALL
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                if (CallRelay.ringing && prefs.getBoolean("cluster_missed", false)) CallRelay.missedCalls++
                if (CallRelay.callStatus == CallStatus.IN_CALL) CallRelay.callStatus = CallStatus.ENDED
                CallRelay.ringing = false
            }
        }
    }
}
