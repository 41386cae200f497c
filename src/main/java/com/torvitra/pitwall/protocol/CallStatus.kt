package com.torvitra.pitwall.protocol

/**
 * Call-status byte (byte 15) of the 0x5B 0x4A status frame.
 */
object CallStatus {
    const val IDLE = 0
    const val IN_CALL = 1
    const val REJECTED = 2
    const val ENDED = 0xFF

    /**
     * Any value other than 1, 2 or 0xFF, including unknown ones, reads as idle.
     */
    fun name(v: Int): String = when (v) {
        IN_CALL -> "in call"
        REJECTED -> "rejected"
        ENDED -> "ended"
        else -> "idle"
    }
}
