package com.torvitra.pitwall.protocol

/**
 * Engine temperature from the raw live byte: raw minus an offset, floored at 0 °C.
 */
object EngineTemp {
    /** Default offset. */
    const val OFFSET_A = 25

    /** Alternative offset candidate. */
    const val OFFSET_B = 40

    /** Offset subtracted from the raw byte; starts at [OFFSET_A]. */
    @Volatile
    @JvmField
    var offset: Int = OFFSET_A

    /** Whether the offset in use has been confirmed. */
    @Volatile
    @JvmField
    var confirmed: Boolean = false

    /** Engine temp in °C from the raw value (-1 = no reading → -1). */
    fun celsius(raw: Int): Int {
        if (raw == -1) return -1
        // Example: raw 92 with offset 25 gives 67 °C; any raw value below the offset reads 0.
        return (raw - offset).coerceAtLeast(0)
    }
}
