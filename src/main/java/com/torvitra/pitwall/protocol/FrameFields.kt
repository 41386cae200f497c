/*
 * Classifies a frame by its first two bytes and renders it as a kind name, a hex ID, a list of
 * labelled byte-range fields, or a one-line summary. kind, decode and summary each repeat the same
 * two-byte match, so a new frame type must be added to each one separately. TEXT_IDS is the only
 * table shared between them, used by both kind and decode. changed is built on decode and compares
 * two frames field by field using the formatted text. The object holds no mutable state, so the
 * order of calls does not matter.
 */
package com.torvitra.pitwall.protocol

/**
 * Turns the 20 bytes of a frame into named fields, for both the generic live/recording view and
 * the per-frame decoder screens, so the two always agree. Frames without a decoder yield no fields.
 */
object FrameFields {

    /** One decoded field: [from]..[to] byte range, with its formatted value. */
    data class Field(val label: String, val from: Int, val to: Int, val value: String)

    /** Human identification of the frame kind, else "Unknown". */
    fun kind(f: ByteArray): String {
        /**
         * Bytes 0 and 1 are read as unsigned values so that they compare against hex literals such
         * as 0x5A. Unlike decode, this function has no size check.
         */
        val s = Frame.u8(f, 0); val b = Frame.u8(f, 1)
        return when {
            s == 0x5A && b == 0x10 -> "Live"
            s == 0x5A && b == 0x11 -> "Status"
            s == 0x5A && b == 0x12 -> "Trip"
            s == 0x5A && b == 0x5F -> "Tyres"
            s == 0x5A && b == 0x7D -> "VIN"
            s == 0x5A && b == 0x4E -> "Turn-by-turn"
            s == 0x5B && b == 0x42 -> "Cluster address"
            s == 0x5B && b == 0x4A -> "Keep-alive"
            // The text IDs do not overlap 0x42, 0x4A or 0x60, so the order of these branches does
            // not change the result.
            s == 0x5B && b in TEXT_IDS -> TEXT_IDS.getValue(b)
            // Music state is named here, but decode has no branch for it, and summary hands it to
            // ClusterFrames.describe.
            s == 0x5B && b == 0x60 -> "Music state"
            else -> "Unknown"
        }
    }

    /** The two frame-ID bytes as hex, e.g. "5A 10". */
    fun id(f: ByteArray): String = "%02X %02X".format(Frame.u8(f, 0), Frame.u8(f, 1))

    /** Decode the identified frame into its named fields. */
    fun decode(f: ByteArray): List<Field> {
        // Every index read below is at most 18, so this check against Frame.SIZE guards all of
        // those reads at once.
        if (f.size != Frame.SIZE) return emptyList()
        val s = Frame.u8(f, 0); val b = Frame.u8(f, 1)

        // Odometer is the 24-bit value divided by 10, so a raw 12345 becomes "1234.5 km". A 0-60
        // byte of 0xFF means "none", and 87 becomes "8.7 s".
        if (s == 0x5A && b == 0x10) return listOf(   // Live
            Field("Speed", 2, 2, "${Frame.u8(f, 2)} km/h"),
            Field("Odometer", 3, 5, "%.1f km".format(Frame.u24(f, 3) / 10.0)),
            Field("Fuel", 6, 6, "${Frame.u8(f, 6)} %"),
            Field("Top speed", 9, 9, "${Frame.u8(f, 9)} km/h"),
            Field("Throttle", 10, 10, "${Frame.u8(f, 10)} %"),
            Field("Switch event", 11, 11, hex(Frame.u8(f, 11))),
            Field("0-60", 12, 12, Frame.u8(f, 12).let { if (it == 0xFF) "none" else "%.1f s".format(it / 10.0) }),
            Field("Avg economy", 13, 13, "${Frame.u8(f, 13)} km/l"),
            Field("Engine speed", 16, 17, "${Frame.u16(f, 16)} rpm"),
        )
        // Both 0 and 8 display as gear "N". For byte 17, the high nibble is the level and the low
        // nibble is the mode, so 0x35 gives "level 3 · mode 5".
        if (s == 0x5A && b == 0x11) return listOf(   // Status
            Field("Sensor faults", 2, 2, hex(Frame.u8(f, 2))),
            Field("Switch state", 3, 3, switches(Frame.u8(f, 3))),
            Field("Gear", 5, 5, Frame.u8(f, 5).let { if (it == 0 || it == 8) "N" else it.toString() }),
            Field("Battery", 6, 6, "${Frame.u8(f, 6)} V"),
            Field("Cluster version", 7, 7, "${Frame.u8(f, 7)}"),
            Field("Handlebar", 11, 11, when (Frame.u8(f, 11)) { Handlebar.ANSWER -> "answer"; Handlebar.REJECT -> "reject"; Handlebar.REJECT_WITH_SMS -> "reject + SMS"; Handlebar.VOICE_ASSIST -> "voice"; else -> "none" }),
            Field("Indicators", 12, 12, when (Frame.u8(f, 12)) { Indicator.RIGHT -> "right"; Indicator.LEFT -> "left"; Indicator.HAZARD -> "hazard"; else -> "off" }),
            Field("Engine temp", 13, 13, Frame.u8(f, 13).let { "${it - EngineTemp.OFFSET_A} \u00B0C (or ${it - EngineTemp.OFFSET_B})" }),
            Field("Byte 14", 14, 14, "${hex(Frame.u8(f, 14))} \u00B7 unknown"),
            Field("Backlight / mode", 17, 17, Frame.u8(f, 17).let { "level ${it shr 4} \u00B7 mode ${it and 0x0F}" }),
        )
        // A range of 0xFFFF means "unknown". The speed-warning on/off state comes only from bit 0
        // of byte 16.
        if (s == 0x5A && b == 0x12) return listOf(   // Trip
            Field("Lean", 2, 2, hex(Frame.u8(f, 2))),
            Field("Range", 3, 4, Frame.u16(f, 3).let { if (it == 0xFFFF) "unknown" else "$it km" }),
            Field("Trip", 8, 9, "%.1f km".format(Frame.u16(f, 8) / 10.0)),
            Field("Trip time", 10, 11, "%d:%02d".format(Frame.u8(f, 10), Frame.u8(f, 11))),
            Field("Trip economy", 12, 12, "${Frame.u8(f, 12)} km/l"),
            Field("Fuel counter", 13, 14, "${Frame.u16(f, 13)} \u00B7 unit unknown"),
            Field("Speed warning", 15, 16, "${Frame.u8(f, 15)} km/h \u00B7 ${if (Frame.u8(f, 16) and 0x01 != 0) "on" else "off"}"),
        )
        // Caller / Title / Artist / Rider name / Message: ASCII text in bytes 2..18, NUL-padded
        if (s == 0x5B && b in TEXT_IDS) return listOf(Field(TEXT_IDS.getValue(b), 2, 18, "\"${String(f, 2, 17, Charsets.US_ASCII).trimEnd('\u0000')}\""))
        // Byte 2 holds two values in its nibbles, so 0x35 shows as "3 · 5". For the clock, a byte
        // 9 of zero means AM and any other value means PM.
        if (s == 0x5B && b == 0x4A) return listOf(  // Keep-alive
            Field("Signal, battery", 2, 2, "${Frame.u8(f, 2) shr 4} · ${Frame.u8(f, 2) and 0x0F}"),
            Field("Speed limit", 3, 3, "${Frame.u8(f, 3)} (ignored)"),
            Field(
                "Clock", 6, 9,
                "%d:%02d:%02d %s".format(
                    Frame.u8(f, 6), Frame.u8(f, 7), Frame.u8(f, 8),
                    if (Frame.u8(f, 9) == 0) "AM" else "PM",
                ),
            ),
            Field("Missed", 10, 10, "${Frame.u8(f, 10)}"),
            Field("Network type", 11, 11, "code ${Frame.u8(f, 11)}"),
            Field("Date", 12, 14, "%02d/%02d/%02d".format(Frame.u8(f, 12), Frame.u8(f, 13), Frame.u8(f, 14))),
            Field("Call", 15, 15, CallStatus.name(Frame.u8(f, 15))),
            Field("Voice assistant", 16, 16, if (Frame.u8(f, 16) != 0) "active" else "idle"),
        )
        // Bytes 10 to 13 and everything after byte 14 are not turned into fields.
        if (s == 0x5A && b == 0x4E) return listOf(  // Turn-by-turn
            Field("To the turn", 2, 3, "${Frame.u16(f, 2)} m"),
            Field("Time left", 4, 5, "${Frame.u16(f, 4)} min"),
            Field("Distance left", 6, 8, "${Frame.u24(f, 6)} m"),
            Field("Arrow", 9, 9, "code ${Frame.u8(f, 9)}"),
            Field("Prefix", 14, 14, "${Frame.u8(f, 14)}"),
        )
        // An empty list means "no decoder", and changed treats it as a frame with no fields.
        return emptyList()   // Tyres / VIN / cluster address and anything else: no decoder
    }

    /** Generic one-line summary for the recording list. */
    fun summary(f: ByteArray): String {
        // Short frames are reported as text here, while decode returns an empty list for them.
        if (f.size != Frame.SIZE) return "short frame"
        val s = Frame.u8(f, 0); val b = Frame.u8(f, 1)
        return when {
            s == 0x5A && b == 0x10 -> "${Frame.u8(f, 2)} km/h · ${Frame.u16(f, 16)} rpm · fuel ${Frame.u8(f, 6)} %"
            s == 0x5A && b == 0x11 -> "gear ${Frame.u8(f, 5).let { if (it == 0 || it == 8) "N" else it.toString() }} · ${Frame.u8(f, 6)} V · temp ${Frame.u8(f, 13) - EngineTemp.OFFSET_A} \u00B0C"
            // The interpolated string becomes the format pattern. A range of 250 and a trip of
            // 1234 give "range 250 km · trip 123.4 km".
            s == 0x5A && b == 0x12 -> "range ${Frame.u16(f, 3)} km · trip %.1f km".format(Frame.u16(f, 8) / 10.0)
            s == 0x5A && b == 0x5F -> "tyre pressure"
            s == 0x5A && b == 0x7D -> "VIN"
            s == 0x5B && b == 0x42 -> "cluster address"
            // Text frames, turn-by-turn, music state and unknown IDs all fall through to
            // ClusterFrames.describe.
            s == 0x5B && b == 0x4A -> "keep-alive · call ${CallStatus.name(Frame.u8(f, 15))} · missed ${Frame.u8(f, 10)}"
            else -> ClusterFrames.describe(f)
        }
    }

    /**
     * Labels of the fields of [cur] whose value text differs from the same-labelled field of
     * [prev]; a field missing from [prev] counts as changed.
     */
    fun changed(prev: ByteArray, cur: ByteArray): List<String> {
        // Fields are matched by label, not by byte position. If prev does not decode, this map is
        // empty and every field of cur counts as changed.
        val before = decode(prev).associateBy { it.label }
        // Fields found only in prev are ignored, and a cur that does not decode gives an empty
        // result. Because the formatted text is compared, raw changes that format the same way are
        // not reported.
        return decode(cur).filter { before[it.label]?.value != it.value }.map { it.label }
    }

    /**
     * Always prints at least two uppercase hex digits, so 10 becomes "0x0A".
     */
    private fun hex(v: Int): String = "0x%02X".format(v)

    /** The [0x5A,0x11] switch-state byte: brake / stand / kill switch. */
    private fun switches(v: Int): String {
        // Only bits 0x02, 0x40 and 0x80 are examined, and the other bits are ignored. For example,
        // 0xC2 gives "brake · stand down · kill off".
        val on = buildList {
            if (v and 0x02 != 0) add("brake")
            if (v and 0x40 != 0) add("stand down")
            if (v and 0x80 != 0) add("kill off")
        }
        // When none of the three bits is set, the result is "clear" instead of an empty string.
        return (if (on.isEmpty()) listOf("clear") else on).joinToString(" · ")
    }

    /** 0x5B text frame ids → their named screen field. */
    private val TEXT_IDS = mapOf(
        0x43 to "Caller", 0x62 to "Title", 0x63 to "Artist",
        0x52 to "Rider name", 0x4C to "Message",
    )
}
