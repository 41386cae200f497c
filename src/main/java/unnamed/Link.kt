package unnamed

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.util.Log
import com.torvitra.pitwall.ble.BikeService
import com.torvitra.pitwall.protocol.Frame
import com.torvitra.pitwall.protocol.FrameDecoder
import com.torvitra.pitwall.protocol.Telemetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Calendar
import java.util.UUID

/** The link's states, with the words that the screens show for each. */
enum class LinkStatus(val words: String) {
    NOT_PAIRED("No bike paired"),
    WAITING_FOR_BIKE("Waiting for the bike"),
    CONNECTING("Connecting"),
    STREAMING("Live"),
}

object LinkState {
    @JvmField val mutableStatus = MutableStateFlow(LinkStatus.NOT_PAIRED)
    @JvmField val status: StateFlow<LinkStatus> = mutableStatus

    /** True while a ride recording is open. */
    @JvmField val recording = MutableStateFlow(false)
}

/** Decodes the link's frames into its Telemetry and counts them. */
class PacketParser {
    val telemetry = Telemetry()
    var accepted = 0
    var rejected = 0

    fun decode(frame: ByteArray, nowMs: Long): Boolean =
        FrameDecoder.decode(frame, telemetry, nowMs).also { if (it) accepted++ else rejected++ }

    fun reset() {
        telemetry.reset()
        accepted = 0
        rejected = 0
    }
}

/** The BLE link to the bike's cluster; it and its callbacks run on the main looper. */
class BikeLink {
    lateinit var service: BikeService
    lateinit var frameListener: LinkCallback
    lateinit var packetListener: ServiceCallback
    lateinit var errorListener: ServiceCallback
    lateinit var handler: Handler
    lateinit var gattHandler: Handler
    lateinit var buffer: ByteArray
    lateinit var parser: PacketParser
    lateinit var connectTask: LinkRunnable
    lateinit var retryTask: LinkRunnable
    lateinit var watchdog: LinkWatchdog
    lateinit var gattCallback: LinkGattCallback
    @JvmField @Volatile var closed = false
    @JvmField var gatt: BluetoothGatt? = null
    @JvmField var device: BluetoothDevice? = null
    @JvmField var writeCharacteristic: BluetoothGattCharacteristic? = null
    @JvmField var notifyCharacteristic: BluetoothGattCharacteristic? = null
    @JvmField @Volatile var lastDataAt = 0L
    @JvmField var retryCount = 0
    @JvmField var failCount = 0

    fun beginAttempt(reason: String) {
        // A new attempt starts with no data, so the watchdog waits for its first frame.
        lastDataAt = 0L
        log('I', "attempt: $reason (retries $retryCount, failures $failCount)")
    }

    fun connectAfter(delayMs: Long) {
        handler.removeCallbacks(connectTask)
        handler.postDelayed(connectTask, delayMs)
    }

    fun connect() {
        val d = device
        if (closed || d == null) return
        gatt?.close()
        LinkState.mutableStatus.value = LinkStatus.CONNECTING
        gatt = d.connectGatt(service, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        handler.removeCallbacks(watchdog)
        handler.postDelayed(watchdog, Frame.KEEPALIVE_MS)
    }

    fun retry() {
        beginAttempt("retry")
        connect()
    }

    /** Doubles the wait from 1 s with each failure in a row, up to 30 s. */
    fun retryDelayMs(): Long = minOf(30_000L, 1_000L shl (failCount - 1).coerceIn(0, 5))

    fun scheduleRetry() {
        retryCount++
        failCount++
        handler.removeCallbacks(retryTask)
        handler.postDelayed(retryTask, retryDelayMs())
    }

    /** True when data had arrived and then stopped for longer than the live window. */
    fun isStale(nowMs: Long) = lastDataAt != 0L && nowMs - lastDataAt > STALE_MS

    fun onServicesDiscovered(g: BluetoothGatt) {
        val s = g.getService(UUID.fromString(Frame.SERVICE_UUID))
        val rx = s?.getCharacteristic(UUID.fromString(Frame.RX_UUID))
        val tx = s?.getCharacteristic(UUID.fromString(Frame.TX_UUID))
        if (rx == null || tx == null || !g.setCharacteristicNotification(rx, true)) {
            onError("bike service not found")
            return
        }
        rx.getDescriptor(UUID.fromString(Frame.CCCD_UUID))?.let {
            it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(it)
        }
        notifyCharacteristic = rx
        writeCharacteristic = tx
    }

    fun onFrame(value: ByteArray) {
        if (closed || value.size != Frame.SIZE) return
        value.copyInto(buffer)
        Frame.xorInPlace(buffer)
        frameListener.invoke(buffer)
        val now = System.currentTimeMillis()
        if (!parser.decode(buffer, now)) return
        lastDataAt = now
        failCount = 0
        LinkState.mutableStatus.value = LinkStatus.STREAMING
        packetListener.run()
    }

    fun onError(reason: String) {
        if (closed) return
        log('W', "link error: $reason")
        gatt?.let { gatt = null; it.close() }
        writeCharacteristic = null
        notifyCharacteristic = null
        handler.removeCallbacks(watchdog)
        LinkState.mutableStatus.value = LinkStatus.WAITING_FOR_BIKE
        errorListener.run()
    }

    /** Writes one frame, already XOR'd, to the bike's TX characteristic. */
    fun write(frame: ByteArray) {
        val g = gatt ?: return
        val ch = writeCharacteristic ?: return
        ch.value = frame
        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        g.writeCharacteristic(ch)
    }

    /** The keepalive: the phone's clock and the call state. */
    fun sendPhoneStatus() {
        val c = Calendar.getInstance()
        val f = ByteArray(Frame.SIZE)
        Frame.writePhoneStatus(
            f, c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], c[Calendar.SECOND],
            c[Calendar.DAY_OF_MONTH], c[Calendar.MONTH] + 1, c[Calendar.YEAR],
            CallRelay.callStatus, CallRelay.missedCalls,
        )
        ClusterChannel.send(f)
    }

    companion object {
        /** The link counts as live while data arrived within this window. */
        const val STALE_MS = 5_000L

        fun log(level: Char, message: String) {
            Log.println(if (level == 'W') Log.WARN else Log.INFO, "BikeLink", message)
            LogBook.add(level, "BikeLink", message)
        }
    }
}

/** Hands every GATT event to the link on its handler. */
class LinkGattCallback(private val link: BikeLink) : BluetoothGattCallback() {
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        link.handler.post {
            if (gatt !== link.gatt) return@post
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
            else link.onError("disconnected, status $status")
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        link.handler.post { if (gatt === link.gatt) link.onServicesDiscovered(gatt) }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        val frame = value.copyOf()
        link.handler.post { if (gatt === link.gatt) link.onFrame(frame) }
    }
}

/** 0 connects, 1 retries. */
class LinkRunnable(private val kind: Byte) : Runnable {
    lateinit var link: BikeLink

    override fun run() = if (kind.toInt() == 0) link.connect() else link.retry()
}

/** Every keepalive period: reconnects when data stopped, else sends the phone status. */
class LinkWatchdog : Runnable {
    lateinit var link: BikeLink

    override fun run() {
        if (link.closed) return
        val now = System.currentTimeMillis()
        if (link.isStale(now)) {
            link.onError("no data for ${now - link.lastDataAt} ms")
            return
        }
        if (link.writeCharacteristic != null) link.sendPhoneStatus()
        link.handler.postDelayed(this, Frame.KEEPALIVE_MS)
    }
}

class GattCloser : Runnable {
    lateinit var gatt: BluetoothGatt

    override fun run() = gatt.close()
}

/** 6 writes a frame to the bike (target: the link); 7 hands a received frame to the service side. */
class LinkCallback(private val kind: Byte) {
    @JvmField var target: Any? = null

    fun invoke(frame: ByteArray) {
        if (kind.toInt() == 6) (target as BikeLink).write(frame) else SessionHooks.record(frame)
    }
}

/** 0 runs after a decoded frame, 1 on a link error. */
class ServiceCallback(private val kind: Byte) : Runnable {
    lateinit var service: BikeService

    override fun run() {
        if (kind.toInt() == 0) {
            // A frame that changed no field leaves the widgets as they are.
            if (service.link.parser.telemetry.changed != 0L) SourceRegistry.changed()
            service.gps.follow()
        } else if (BikeService.bikeGone) {
            BikeLink.log('I', "bike reported gone, stopping")
            service.stopSelf()
        } else {
            service.link.scheduleRetry()
        }
    }
}

/** Frames for the cluster: XOR'd and written to the bike through the link's sender. */
object ClusterChannel {
    @JvmField var sender: LinkCallback? = null

    @JvmStatic
    fun send(frame: ByteArray) {
        val out = frame.copyOf()
        Frame.xorInPlace(out)
        sender?.invoke(out)
    }
}
