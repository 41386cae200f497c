package unnamed

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.torvitra.pitwall.ble.BikeService
import com.torvitra.pitwall.protocol.Field
import com.torvitra.pitwall.protocol.FrameFile
import com.torvitra.pitwall.protocol.Telemetry
import com.torvitra.pitwall.protocol.WearLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import java.io.File

/** The app's settings; the settings and pairing screens write them. */
class AppSettings(context: Context) {
    @JvmField val prefs: SharedPreferences = context.getSharedPreferences("pitwall", Context.MODE_PRIVATE)

    fun autoConnect() = prefs.getBoolean("auto_connect", true)

    fun bikeAddress(): String? = prefs.getString("bike_address", null)

    fun labsEnabled() = prefs.getBoolean("labs", false)
}

/** Recent log lines, kept in memory. */
object LogBook {
    class Entry(val atMs: Long, val level: Char, val tag: String, val message: String)

    private const val MAX = 500
    val entries = ArrayDeque<Entry>()

    @Synchronized
    fun add(level: Char, tag: String, message: String) {
        if (entries.size == MAX) entries.removeFirst()
        entries.addLast(Entry(System.currentTimeMillis(), level, tag, message))
    }
}

/** The ride recording: one frame file per link session in the app's files. */
object SessionHooks {
    private lateinit var dir: File
    private var writer: FrameFile.Writer? = null

    @JvmStatic
    fun init(context: Context) {
        dir = File(context.filesDir, "rides")
    }

    fun onLinkStart() {
        onLinkEnd()
        dir.mkdirs()
        val now = System.currentTimeMillis()
        writer = FrameFile.Writer(File(dir, "ride-$now.pwf"), now)
        LinkState.recording.value = true
    }

    fun record(frame: ByteArray) {
        writer?.run {
            write(System.currentTimeMillis(), frame)
            flush()
        }
    }

    fun onLinkEnd() {
        writer?.close()
        writer = null
        LinkState.recording.value = false
    }
}

enum class SourceKind { Bike }

/** The live sources: each one's Telemetry and frame counters, which the widgets read. */
object SourceRegistry {
    private var service: BikeService? = null

    /** Bumped whenever a source's data changes. */
    val version = MutableStateFlow(0L)

    fun register(service: BikeService) {
        this.service = service
    }

    fun parser(kind: SourceKind): PacketParser? = when (kind) {
        SourceKind.Bike -> service?.link?.parser
    }

    fun telemetry(kind: SourceKind): Telemetry? = parser(kind)?.telemetry

    fun changed() {
        version.value++
    }

    @JvmStatic
    fun reset(kind: SourceKind) {
        parser(kind)?.reset()
        changed()
    }
}

/** Refreshes the service's notification whenever the link status or the recording changes. */
class StatusWatcher(private val service: BikeService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LinkState.status.combine(LinkState.recording) { s, r -> s to r }.collect { service.refreshNotification() }
    }
}

/** Keeps the fixes that are good enough to mark where the bike is. */
class LocationFilter {
    fun accept(l: Location) = l.hasAccuracy() && l.accuracy <= MAX_ACCURACY_M

    companion object {
        const val MAX_ACCURACY_M = 50f
    }
}

/** Follows the phone's location while the link streams; stop() saves the parked spot. */
class GpsTracker : LocationListener {
    lateinit var service: BikeService
    lateinit var locationManager: LocationManager
    lateinit var context: Context
    lateinit var filter: LocationFilter
    private var following = false
    private var last: WearLink.Parked? = null

    fun follow() {
        if (following || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        following = true
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, this, Looper.getMainLooper())
    }

    override fun onLocationChanged(l: Location) {
        if (!filter.accept(l)) return
        // Fuel and range are taken with the fix: the source is reset before stop() runs.
        val t = SourceRegistry.telemetry(SourceKind.Bike)
        fun known(field: Int) = t?.takeIf { it.has(field) }?.get(field)
        last = WearLink.Parked(known(Field.FUEL_PCT), known(Field.RANGE_KM), l.latitude, l.longitude, l.time, false)
    }

    fun stop() {
        if (!following) return
        following = false
        locationManager.removeUpdates(this)
        last?.let { save(context, it) }
    }

    companion object {
        fun save(context: Context, parked: WearLink.Parked) {
            AppSettings(context).prefs.edit().putString("parked", String(WearLink.encode(parked))).apply()
            AppServices.parkedChanged(context)
        }

        fun parked(context: Context): WearLink.Parked? =
            AppSettings(context).prefs.getString("parked", null)?.let { WearLink.decodeParked(it.toByteArray()) }
    }
}

/** The call state that the keepalive carries, kept by the PHONE_STATE relay. */
object CallRelay {
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    @Volatile var callStatus = 0
    @Volatile var missedCalls = 0

    /** A call is ringing and has not been answered. */
    @Volatile var ringing = false
}
