package com.torvitra.pitwall.protocol

/**
 * Builders for the frames written from the phone to the cluster — call screen texts,
 * music info and navigation.
 *
 * All frames are exactly 20 bytes. Layouts:
 *   text frame   : 5B [id] [text up to 17B, zero-padded] FF
 *   music state  : 5B 60 00 [state] 01 [pos_m] [pos_s] [vol] 00 00 00 00 [len_m] [len_s] 00 00 00 00 00 FF
 *   nav          : 5A 4E [dist_m u16] [time_min u16] [dist u24] [pictogram] 01 [reroute] 00 [alert] [prefix] 00 00 00 [cksum] FF
 */
object ClusterFrames {
    const val ID_CALLER = 0x43        // Incoming-call caller text.
    const val ID_MUSIC_TITLE = 0x62
    const val ID_MUSIC_ARTIST = 0x63
    const val ID_RIDER_NAME = 0x52    // Name headline of the incoming-call screen.
    const val ID_CUSTOM_TEXT = 0x4C   // Middle line of the incoming-call screen.
    const val ID_MUSIC_STATE = 0x60
    const val ID_NAV = 0x4E
    /**
     * Bytes 2..18 give exactly 17 bytes between the id and the trailing 0xFF.
     */
    const val TEXT_MAX = 17 // max text bytes per frame

    /** Incoming-call caller text, with a leading "+91" removed. */
    fun caller(text: String) = textFrame(ID_CALLER, text.removePrefix("+91").trim())

    fun musicTitle(text: String) = textFrame(ID_MUSIC_TITLE, text)
    fun musicArtist(text: String) = textFrame(ID_MUSIC_ARTIST, text)

    /** Rider-name headline on the incoming-call screen, sent uppercase. */
    fun riderName(text: String) = textFrame(ID_RIDER_NAME, text.uppercase())

    /** The incoming-call screen's middle text line, sent uppercase. */
    fun customMessage(text: String) = textFrame(ID_CUSTOM_TEXT, text.uppercase())

    /**
     * Music state frame.
     * @param state 0 = playing, 1 = paused, anything else = stopped.
     * @param positionS play position in seconds; [lengthS] track length in seconds.
     * @param volume clamped to 0-255.
     */
    fun musicState(state: Int, positionS: Int, lengthS: Int, volume: Int): ByteArray {
        val f = ByteArray(Frame.SIZE)
        f[0] = 0x5B
        f[1] = ID_MUSIC_STATE.toByte()
        // Byte 2 stays zero, and only the low 8 bits of state are sent.
        f[3] = state.toByte()
        f[4] = 0x01
        // Minutes are clamped to 255 but seconds are not: 125 s sends 2 and 5.
        f[5] = (positionS / 60).coerceIn(0, 255).toByte()
        f[6] = (positionS % 60).toByte()
        f[7] = volume.coerceIn(0, 255).toByte()
        // Same split for track length: 245 s sends 4 and 5.
        f[12] = (lengthS / 60).coerceIn(0, 255).toByte()
        f[13] = (lengthS % 60).toByte()
        f[19] = 0xFF.toByte()
        return f
    }

    /**
     * Navigation frame.
     *
     * - [distanceToTurnM] = meters to the next turn (clamped to u16).
     * - [remainingS] / [remainingM] = total remaining time (s, sent as whole minutes) /
     *   distance (m, clamped to u24).
     * - [pictogram] = turn arrow id.
     * - [prefix] = value for byte 14.
     *
     * Byte 18 is a checksum: 0xFF minus the low byte of the sum of bytes 0..17.
     */
    fun nav(
        distanceToTurnM: Int, remainingS: Int, remainingM: Int,
        pictogram: Int, prefix: Int, rerouting: Boolean = false, alert: Boolean = false,
    ): ByteArray {
        val f = ByteArray(Frame.SIZE)
        f[0] = 0x5A
        f[1] = ID_NAV.toByte()
        putU16(f, 2, distanceToTurnM)
        // Whole minutes, truncated: 359 s sends 5.
        putU16(f, 4, remainingS / 60)
        // Big-endian u24 at bytes 6..8; clamping keeps distances above 16,777,215 m from wrapping.
        val rm = remainingM.coerceIn(0, 0xFFFFFF)
        f[6] = (rm shr 16).toByte()
        f[7] = (rm shr 8).toByte()
        f[8] = rm.toByte()
        f[9] = pictogram.toByte()
        f[10] = 0x01
        f[11] = if (rerouting) 0xFF.toByte() else 0x00.toByte()
        f[13] = if (alert) 0x01.toByte() else 0x00
        f[14] = prefix.toByte()
        // f[15..17] left zero.
        var sum = 0
        // Masking makes bytes 0x80..0xFF add as unsigned values rather than negative ones.
        for (i in 0 until 18) sum += f[i].toInt() and 0xFF
        // Example: a sum of 0x1A3 has low byte 0xA3, so the checksum is 0x5C.
        f[18] = (255 - (sum and 0xFF)).toByte()
        f[19] = 0xFF.toByte()
        return f
    }

    /**
     * Text as sent to the cluster: keeps only A-Z, a-z, 0-9 and spaces, collapses runs of
     * spaces, trims and cuts to [TEXT_MAX] characters.
     */
    fun clusterText(text: String): String =
        text.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == ' ' }
            .replace(Regex(" +"), " ")
            .trim()
            .take(TEXT_MAX)

    private fun textFrame(id: Int, text: String): ByteArray {
        val f = ByteArray(Frame.SIZE)
        f[0] = 0x5B
        f[1] = id.toByte()
        // After clusterText every char is ASCII and at most 17 long, so it fits bytes 2..18 and
        // never reaches the trailing 0xFF.
        clusterText(text).toByteArray(Charsets.US_ASCII).copyInto(f, 2) // zero-initialised remainder = padding
        f[19] = 0xFF.toByte()
        return f
    }

    /** 16-bit big-endian at bytes [i]/[i+1] (clamped to u16 range). */
    private fun putU16(f: ByteArray, i: Int, v: Int) {
        // Negative values become 0 and values above 65535 become 65535.
        val c = v.coerceIn(0, 0xFFFF)
        f[i] = (c shr 8).toByte()
        f[i + 1] = c.toByte()
    }

    /** Short human-readable label of a frame, for logs. */
    fun describe(f: ByteArray): String {
        val id = f[0].toInt() and 0xFF
        val sub = f[1].toInt() and 0xFF
        return when {
            // This frame is not built here; byte 15 is decoded through CallStatus.
            id == 0x5B && sub == 0x4A -> "Status · call ${CallStatus.name(f[15].toInt() and 0xFF)} · missed ${f[10].toInt()}"
            id == 0x5B && sub == ID_CALLER -> "Caller · ${describeText(f)}"
            id == 0x5B && sub == ID_MUSIC_TITLE -> "Title · ${describeText(f)}"
            id == 0x5B && sub == ID_MUSIC_ARTIST -> "Artist · ${describeText(f)}"
            id == 0x5B && sub == ID_RIDER_NAME -> "Rider name · ${describeText(f)}"
            id == 0x5B && sub == ID_CUSTOM_TEXT -> "Message · ${describeText(f)}"
            // Same state mapping as musicState: 0 playing, 1 paused, anything else stopped.
            id == 0x5B && sub == ID_MUSIC_STATE -> "Music · ${when (f[3].toInt() and 0xFF) { 1 -> "paused"; 0 -> "playing"; else -> "stopped" }}"
            // Nav frames start with 0x5A rather than 0x5B, so both id and sub are checked.
            id == 0x5A && sub == ID_NAV -> "Nav · ${Frame.u16(f, 2)} m · arrow ${f[9].toInt() and 0xFF}"
            else -> "%02X %02X".format(id, sub)
        }
    }

    /**
     * Reads all 17 text bytes and drops the trailing NUL padding.
     */
    private fun describeText(f: ByteArray): String = String(f, 2, TEXT_MAX, Charsets.US_ASCII).trimEnd('\u0000')
}
