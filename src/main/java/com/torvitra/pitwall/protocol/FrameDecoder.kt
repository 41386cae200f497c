/*
 * Decodes already-decrypted 20-byte cluster frames into a shared Telemetry object, using the
 * layouts that FrameBuilder encodes. decode rejects frames of the wrong size, then dispatches on
 * the start marker in byte 0 and the message id in byte 1. Live, status, trip and TPMS frames must
 * pass the checksum, while VIN and cluster-MAC frames are accepted without it. Only an accepted
 * frame updates t.updatedAtMs, and t.version advances only when t.changed became non-zero during
 * that call.
 */
package com.torvitra.pitwall.protocol

object FrameDecoder {
    /**
     * Decode one decrypted 20-byte frame into [t]. Returns true if accepted.
     * On success sets [t.updatedAtMs] and bumps [t.version] if any field changed.
     */
    fun decode(f: ByteArray, t: Telemetry, nowMs: Long): Boolean {
        // This check runs before t is touched, so an array of the wrong length leaves changed,
        // updatedAtMs and version as they were.
        if (f.size != Frame.SIZE) return false
        t.changed = 0L // cleared before decoding; version is bumped only if it ends up non-zero
        val ok = when (Frame.u8(f, 0)) {
            Frame.START_BIKE -> when (Frame.u8(f, 1)) {
                // A failed checksum marks the frame as rejected, so none of its fields are
                // written.
                Frame.ID_LIVE -> if (Frame.checksumOk(f)) live(f, t) else false
                Frame.ID_STATUS -> if (Frame.checksumOk(f)) status(f, t) else false
                Frame.ID_TRIP -> if (Frame.checksumOk(f)) trip(f, t) else false
                Frame.ID_TPMS -> if (Frame.checksumOk(f)) tpms(f, t) else false
                Frame.ID_VIN -> vin(f, t) // no checksum; bytes are range-checked instead
                else -> false
            }
            // Cluster-start frames with any id other than the MAC id, including the phone-status
            // id, are rejected here.
            Frame.START_CLUSTER -> if (Frame.u8(f, 1) == Frame.ID_CLUSTER_MAC) clusterMac(f, t) else false
            else -> false
        }
        if (ok) {
            t.updatedAtMs = nowMs
            if (t.changed != 0L) t.version++
        }
        return ok
    }

    private fun live(f: ByteArray, t: Telemetry): Boolean {
        t.set(Field.SPEED_KMH, Frame.u8(f, 2))
        t.set(Field.ODO_DECI_KM, Frame.u24(f, 3))
        t.set(Field.FUEL_PCT, Frame.u8(f, 6))
        t.set(Field.TOP_SPEED_KMH, Frame.u8(f, 9))
        t.set(Field.THROTTLE_PCT, Frame.u8(f, 10))
        val z = Frame.u8(f, 12); t.set(Field.ZERO_TO_60_DECI_S, if (z == 255) -1 else z) // 255 = none
        t.set(Field.AVG_KMPL, Frame.u8(f, 13))
        t.set(Field.RPM, Frame.u16(f, 16))
        return true
    }

    private fun status(f: ByteArray, t: Telemetry): Boolean {
        val b3 = Frame.u8(f, 3)
        val back = Frame.u8(f, 17)
        t.set(Field.SENSOR_FAULTS, Frame.u8(f, 2))
        t.set(Field.BRAKE, if (b3 and 2 != 0) 1 else 0)
        t.set(Field.SIDE_STAND_DOWN, if (b3 and 64 != 0) 1 else 0)
        t.set(Field.KILL_SWITCH_OFF, if (b3 and 128 != 0) 1 else 0)
        t.set(Field.SERVICE_DUE, Frame.u8(f, 4))
        val g = Frame.u8(f, 5); t.set(Field.GEAR, if (g == 8) 0 else g) // 8 -> 0 = neutral
        t.set(Field.BATTERY_V, Frame.u8(f, 6))
        t.set(Field.CLUSTER_SW, Frame.u8(f, 7))
        t.set(Field.MIL, if (Frame.u8(f, 10) == 32) 1 else 0)
        // Handlebar and indicator codes outside their ranges are stored as NONE and OFF rather
        // than as the raw byte.
        val b11 = Frame.u8(f, 11); t.set(Field.HANDLEBAR, if (b11 in Handlebar.ANSWER..Handlebar.VOICE_ASSIST) b11 else Handlebar.NONE)
        val turn = Frame.u8(f, 12); t.set(Field.INDICATOR, if (turn in Indicator.RIGHT..Indicator.HAZARD) turn else Indicator.OFF)
        // The value is stored raw, and the encoder adds 25 to the Celsius value, so raw 60 means
        // 35 °C.
        t.set(Field.ENGINE_TEMP_RAW, Frame.u8(f, 13))
        // The low nibble is the ride mode and the high nibble is the backlight in tens of percent,
        // so 0x83 gives mode 3 and 80 %.
        t.set(Field.RIDE_MODE, back and 0x0F)
        t.set(Field.BACKLIGHT_PCT, (back shr 4) * 10)
        return true
    }

    private fun trip(f: ByteArray, t: Telemetry): Boolean {
        val r = Frame.u16(f, 3)
        t.set(Field.RANGE_KM, if (r == 65535) -1 else r) // 65535 = unknown
        t.set(Field.TRIP_DECI_KM, Frame.u16(f, 8))
        t.set(Field.TRIP_HOURS, Frame.u8(f, 10))
        t.set(Field.TRIP_MINUTES, Frame.u8(f, 11))
        t.set(Field.TRIP_KMPL, Frame.u8(f, 12))
        t.set(Field.FUEL_COUNTER, Frame.u16(f, 13))
        // B15 overspeed limit (km/h), B16 on-off
        t.set(Field.OVERSPEED_LIMIT, Frame.u8(f, 15))
        t.set(Field.OVERSPEED_ON, Frame.u8(f, 16) and 1)
        return true
    }

    private fun tpms(f: ByteArray, t: Telemetry): Boolean {
        val b12 = Frame.u8(f, 12)
        val rear = b12 and 0x20 != 0
        var idOr = 0
        // The OR of the six id bytes is zero only when every id byte is zero.
        for (i in 4 until 10) idOr = idOr or Frame.u8(f, i)
        val idSlot = if (rear) Field.TPMS_REAR_PAIRED else Field.TPMS_FRONT_PAIRED
        t.set(idSlot, if (idOr != 0) 1 else 0)
        // The paired flag has already been cleared, and the frame still counts as accepted.
        if (idOr == 0) return true // zero id = no sensor; ignore payload
        // For example, b12 = 0x21 and b13 = 0x27 mean a rear sensor with raw 0x127 = 295, and (295
        // + 5) / 10 gives 30 psi.
        val psi = ((((b12 and 0x0F) shl 8) or Frame.u8(f, 13)) + 5) / 10 // hi nibble | lo byte, +5 rounding
        // The offset of 40 matches the encoder, so raw 65 means 25 °C.
        val tempC = Frame.u8(f, 11) - 40
        val batt = Frame.u8(f, 10)
        if (rear) {
            t.set(Field.TPMS_REAR_PSI, psi); t.set(Field.TPMS_REAR_TEMP_C, tempC); t.set(Field.TPMS_REAR_BATT_DECI_V, batt)
        } else {
            t.set(Field.TPMS_FRONT_PSI, psi); t.set(Field.TPMS_FRONT_TEMP_C, tempC); t.set(Field.TPMS_FRONT_BATT_DECI_V, batt)
        }
        return true
    }

    private fun vin(f: ByteArray, t: Telemetry): Boolean {
        // A single failing byte rejects the whole frame, leaving the stored VIN and updatedAtMs
        // unchanged.
        for (i in 2 until 19) { val c = Frame.u8(f, i); if (c !in 48..90) return false } // ASCII '0'..'Z' only
        val cur = t.vin
        if (cur != null && sameAscii(cur, f, 2)) return true // identical -> no write
        t.vin = String(f, 2, 17, Charsets.US_ASCII)
        return true
    }

    private fun clusterMac(f: ByteArray, t: Telemetry): Boolean {
        val sb = StringBuilder(17)
        // Bytes are read from 12 down to 7 to undo the mirrored order, so byte 12 = 0xA4 becomes
        // the first group, a4, in the lowercase colon-separated result.
        for (i in 12 downTo 7) {
            if (sb.isNotEmpty()) sb.append(':')
            val b = Frame.u8(f, i)
            sb.append(HEX[b shr 4]).append(HEX[b and 0xF])
        }
        val mac = sb.toString()
        if (t.clusterMac != mac) t.clusterMac = mac
        return true
    }

    private val HEX = "0123456789abcdef".toCharArray()

    private fun sameAscii(s: String, f: ByteArray, off: Int): Boolean {
        // A stored VIN of any other length never matches, so it is always overwritten.
        if (s.length != 17) return false
        for (i in 0 until 17) if (s[i].code != Frame.u8(f, off + i)) return false
        return true
    }
}
