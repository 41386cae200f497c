package com.torvitra.pitwall.protocol

/**
 * Cluster wire protocol.
 *
 * A frame is exactly 20 bytes. Bytes 0-1 travel in the clear (message type); bytes 2-18 are XOR'd
 * with a single key (234); byte 19 is 0xFF.
 * Byte 18 is chosen so that bytes 0..18 sum to 0xFF.
 */
object Frame {
    const val SERVICE_UUID = "5456534d-5647-5341-5342-454e544f5251"
    const val RX_UUID = "00005354-0000-1000-8000-00805f9b34fb" // bike -> phone
    const val TX_UUID = "00005352-0000-1000-8000-00805f9b34fb" // phone -> bike
    const val CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb"

    const val SIZE = 20
    const val KEEPALIVE_MS = 2000L

    // First byte: start marker; second byte: message id.
    const val START_BIKE = 0x5A // gauges
    const val START_CLUSTER = 0x5B // cluster identity / phone status
    const val ID_LIVE = 0x10 // speed/odo/rpm
    const val ID_STATUS = 0x11 // gear/temp/battery/lights
    const val ID_TRIP = 0x12 // range/trip/consumption
    const val ID_TPMS = 0x5F // one frame per wheel
    const val ID_PHONE_STATUS = 0x4A // clock, calls & missed calls
    const val ID_VIN = 0x7D
    const val ID_CLUSTER_MAC = 0x42

    private const val KEY = 0xEA // 234

    /** XOR the payload bytes (2..18) in place. */
    fun xorInPlace(f: ByteArray) {
        // XOR with one key undoes itself, so this same call encrypts outgoing frames and decrypts
        // incoming ones. Bytes 0, 1 and 19 are never touched, so the type can be read before
        // decoding.
        for (i in 2..18) f[i] = (f[i].toInt() xor KEY).toByte()
    }

    /** RX validity: sum of bytes 0..18 == 0xFF. */
    fun checksumOk(f: ByteArray): Boolean {
        if (f.size != SIZE) return false
        var sum = 0
        // Kotlin bytes are signed, so the mask keeps each value in 0..255. Without it, 0xEA would
        // add -22.
        for (i in 0 until 19) sum += f[i].toInt() and 0xFF
        // Only the low 8 bits count. For example, a total of 0x2FF passes.
        return sum and 0xFF == 0xFF
    }

    // ---- encode ----

    /**
     * Phone status frame: phone date/time + call state. The hour is sent in 12-hour form with an AM/PM flag.
     */
    fun writePhoneStatus(out: ByteArray, hour24: Int, minute: Int, second: Int, day: Int, month: Int, year: Int, callStatus: Int = 0, missedCalls: Int = 0) {
        out.fill(0)
        // Hours 0 and 12 both give 0 here and are sent as 12. Hour 13 becomes 1 with the PM flag
        // set.
        val hour12 = hour24 % 12
        out[0] = START_CLUSTER.toByte()
        out[1] = ID_PHONE_STATUS.toByte()
        out[2] = 'E'.code.toByte(); out[3] = 'x'.code.toByte()
        out[6] = (if (hour12 == 0) 12 else hour12).toByte()
        out[7] = minute.toByte(); out[8] = second.toByte()
        out[9] = (if (hour24 < 12) 0 else 1).toByte() // AM/PM
        out[10] = missedCalls.coerceIn(0, 99).toByte()
        // Only the last two digits of the year are sent.
        out[12] = day.toByte(); out[13] = month.toByte(); out[14] = (year % 100).toByte()
        out[15] = callStatus.toByte()
        out[19] = 0xFF.toByte()
    }

    internal fun u8(f: ByteArray, i: Int) = f[i].toInt() and 0xFF
    /**
     * Big-endian: f[i] is the high byte.
     */
    internal fun u16(f: ByteArray, i: Int) = (u8(f, i) shl 8) or u8(f, i + 1)
    internal fun u24(f: ByteArray, i: Int) = (u8(f, i) shl 16) or (u8(f, i + 1) shl 8) or u8(f, i + 2)
}
