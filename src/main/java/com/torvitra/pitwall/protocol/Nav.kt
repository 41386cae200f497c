/*
 * Integer codes for navigation prefixes and one arrival code.
 */
package com.torvitra.pitwall.protocol

/** Navigation instruction prefixes. */
object Nav {
    const val PREFIX_NONE = 0
    const val PREFIX_TURN = 1
    const val PREFIX_LEFT = 3
    const val PREFIX_RIGHT = 4
    const val PREFIX_STRAIGHT = 5
    const val PREFIX_NO_GPS = 6

    /**
     * Lies outside the 0–6 prefix range.
     */
    const val ARRIVED = 0x22
}
