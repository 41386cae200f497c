package com.torvitra.pitwall.protocol

/** Builds outgoing 20-byte frames into a caller-owned scratch array. XOR is applied separately (see [Frame.xorInPlace]). */
object FrameBuilder {
    /** ID_LIVE: speed/odo/rpm. */
    fun live(out: ByteArray, speedKmh: Int, odoDeciKm: Int, fuelPct: Int, topSpeedKmh: Int, throttlePct: Int, zeroTo60DeciS: Int, avgKmpl: Int, rpm: Int) {
        // The array is zeroed first, so unused bytes go out as 0. The checksum in seal() depends
        // on them.
        begin(out, Frame.START_BIKE, Frame.ID_LIVE)
        out[2] = speedKmh.toByte()
        // 24-bit big-endian; any bits above 24 are dropped.
        put24(out, 3, odoDeciKm)
        out[6] = fuelPct.toByte()
        out[9] = topSpeedKmh.toByte()
        out[10] = throttlePct.toByte() // throttle position
        // A negative time means no time. It is sent as 255, which the decoder turns back into -1.
        out[12] = (if (zeroTo60DeciS < 0) 255 else zeroTo60DeciS).toByte() // 0-60 time, deci-seconds
        out[13] = avgKmpl.toByte() // average consumption
        put16(out, 16, rpm)
        seal(out)
    }

    /** ID_STATUS: gear/temp/battery/lights + backlight/ride mode. engineTempC is sent offset by +25. */
    fun status(out: ByteArray, gear: Int, engineTempC: Int, batteryV: Int, brake: Boolean = false, sideStandDown: Boolean = false, indicator: Int = 0, rideMode: Int = 1, backlightPct: Int = 80, mil: Boolean = false) {
        begin(out, Frame.START_BIKE, Frame.ID_STATUS)
        out[3] = ((if (brake) 2 else 0) or (if (sideStandDown) 64 else 0)).toByte() // bit6 = side stand/kickstand down
        out[5] = (if (gear == 0) 8 else gear).toByte() // gear 0/N -> code 8
        out[6] = batteryV.toByte()
        out[10] = (if (mil) 32 else 0).toByte() // bit5 = MIL / check-engine light
        out[12] = indicator.toByte()
        // For example, 90 °C is sent as 115. Values outside -25..230 wrap.
        out[13] = (engineTempC + 25).toByte()
        // Backlight tens go in the high nibble and ride mode in the low nibble. For example, 80%
        // and mode 1 give 0x81. 85% is sent as 80%.
        out[17] = (((backlightPct / 10) shl 4) or (rideMode and 0xF)).toByte()
        seal(out)
    }

    /** ID_TRIP: range/trip-distance/trip-time/consumption. overspeed limit + on-off toggle. */
    fun trip(out: ByteArray, rangeKm: Int, tripDeciKm: Int, tripHours: Int, tripMinutes: Int, tripKmpl: Int, overspeedLimit: Int = 120, overspeedOn: Boolean = false) {
        begin(out, Frame.START_BIKE, Frame.ID_TRIP)
        // A negative range is sent as 65535, which the decoder reads back as -1 (unknown).
        put16(out, 3, if (rangeKm < 0) 65535 else rangeKm)
        put16(out, 8, tripDeciKm)
        out[10] = tripHours.toByte()
        out[11] = tripMinutes.toByte()
        out[12] = tripKmpl.toByte()
        out[15] = overspeedLimit.toByte() // km/h
        out[16] = (if (overspeedOn) 1 else 0).toByte()
        seal(out)
    }

    /**
     * ID_TPMS: one TPMS sensor. rear=false -> front; sensorId is the 6-byte wire id.
     * psi is written x10 on 12 bits (psiX10 = psi*10; stored hi nibble | lo byte). battDeciV = deci-volts.
     */
    fun tpms(out: ByteArray, sensorId: ByteArray, rear: Boolean, psi: Int, tempC: Int, battDeciV: Int) {
        begin(out, Frame.START_BIKE, Frame.ID_TPMS)
        // Exactly 6 bytes land at 4..9, so a shorter sensorId throws. An all-zero id is read as
        // "no sensor".
        sensorId.copyInto(out, 4, 0, 6)
        val psiX10 = psi * 10
        out[10] = battDeciV.toByte()
        out[11] = (tempC + 40).toByte()
        // psi 32 gives 320 = 0x140: the low nibble here is 1 and byte 13 is 0x40. Bit 5 marks the
        // rear wheel. The 12 bits cap the value at 4095.
        out[12] = (((psiX10 shr 8) and 0x0F) or (if (rear) 0x20 else 0x00)).toByte()
        out[13] = psiX10.toByte()
        seal(out)
    }

    /** ID_VIN: 17-char VIN at bytes 2..18, byte 19 = 0xFF. Not checksummed. */
    fun vin(out: ByteArray, vin: String) {
        require(vin.length == 17) { "VIN must be 17 chars" }
        begin(out, Frame.START_BIKE, Frame.ID_VIN)
        // The VIN fills bytes 2..18, which leaves no byte for a checksum. The decoder checks the
        // character range instead.
        for (i in 0 until 17) out[2 + i] = vin[i].code.toByte() // VIN at bytes 2..18
        out[19] = 0xFF.toByte()
    }

    /** START_CLUSTER ID_CLUSTER_MAC: cluster MAC (mirrored byte order). Not checksummed. */
    fun clusterMac(out: ByteArray, mac: String) {
        begin(out, Frame.START_CLUSTER, Frame.ID_CLUSTER_MAC)
        val p = mac.split(':')
        require(p.size == 6)
        // The first octet goes to byte 12 and the last to byte 7. toInt(16) throws on a part that
        // isn't hex.
        for (i in 0 until 6) out[12 - i] = p[i].toInt(16).toByte() // mirrored MAC at bytes 7..12
        out[19] = 0xFF.toByte()
    }

    // ---- helpers ----

    private fun begin(out: ByteArray, sb: Int, id: Int) {
        out.fill(0)
        out[0] = sb.toByte()
        out[1] = id.toByte()
    }

    /** byte19 = 0xFF; byte18 = 0xFF - sum(bytes 0..17). */
    private fun seal(out: ByteArray) {
        var sum = 0
        for (i in 0 until 18) sum += out[i].toInt() and 0xFF
        // For example, if bytes 0..17 sum to 0x1A3, byte 18 becomes 0x5C, and 0xA3 + 0x5C = 0xFF.
        // The checksum is over plaintext, so seal before Frame.xorInPlace.
        out[18] = (0xFF - (sum and 0xFF)).toByte()
        out[19] = 0xFF.toByte()
    }

    private fun put16(out: ByteArray, i: Int, v: Int) { out[i] = (v shr 8).toByte(); out[i + 1] = v.toByte() }
    private fun put24(out: ByteArray, i: Int, v: Int) { out[i] = (v shr 16).toByte(); out[i + 1] = (v shr 8).toByte(); out[i + 2] = v.toByte() }
}
