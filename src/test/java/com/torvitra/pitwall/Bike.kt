package com.torvitra.pitwall

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Looper
import com.torvitra.pitwall.ble.BikeService
import com.torvitra.pitwall.protocol.Frame
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.UUID
import unnamed.AppSettings
import unnamed.LinkState
import unnamed.LinkStatus

/** The bike as Robolectric's Bluetooth shadows play it, and the phone app started against it. */
class Bike(val address: String = "00:11:22:33:44:55") {
    val app: Application = RuntimeEnvironment.getApplication()
    val rx = BluetoothGattCharacteristic(UUID.fromString(Frame.RX_UUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString(Frame.CCCD_UUID), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    val tx = BluetoothGattCharacteristic(
        UUID.fromString(Frame.TX_UUID), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    lateinit var controller: ServiceController<BikeService>
    val service: BikeService get() = controller.get()
    val gatt: BluetoothGatt get() = service.link.gatt!!

    init {
        // The app's statics outlive a Robolectric test: each test starts from a fresh process's.
        BikeService.running = false
        BikeService.bikeGone = false
        LinkState.mutableStatus.value = LinkStatus.NOT_PAIRED
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        AppSettings(app).prefs.edit().putString("bike_address", address).commit()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts BikeService, then the bike accepts the connection and offers its service. */
    fun connect(): Bike {
        controller = Robolectric.buildService(BikeService::class.java).create().startCommand(0, 1)
        return link()
    }

    /** The bike answers the link's current connection attempt. */
    fun link(): Bike {
        idle()
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(UUID.fromString(Frame.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(rx); addCharacteristic(tx)
            },
        )
        shadowOf(gatt).allowCharacteristicNotification(rx)
        shadowOf(gatt).notifyConnection(address)
        idle(); idle()
        return this
    }

    /** The bike notifies one plain frame, XOR'd on the air. */
    fun send(plain: ByteArray) {
        val wire = plain.copyOf()
        Frame.xorInPlace(wire)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, rx, wire)
        idle()
    }

    /** The last frame the phone wrote to TX, XOR'd back to plain. */
    fun lastWritten(): ByteArray = shadowOf(gatt).latestWrittenBytes.copyOf().also { Frame.xorInPlace(it) }
}
