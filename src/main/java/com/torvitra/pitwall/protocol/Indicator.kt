/*
 * Integer codes for indicator state, zero being off, three hazard.
 */
package com.torvitra.pitwall.protocol

/** Indicator state. */
object Indicator {
    const val OFF = 0
    const val RIGHT = 1
    const val LEFT = 2
    const val HAZARD = 3
}
