package com.torvitra.pitwall.protocol

/** Decoded cluster state: one raw value per field, plus bike identity. */
class Telemetry {
    /**
     * There are 38 slots for field ids 0 to 37, and any other id throws.
     */
    val values: IntArray = IntArray(Field.COUNT) { UNKNOWN }

    /** One bit per changed field. Field ids are 0–37, so a single Long is exact. */
    var changed: Long = 0
        internal set

    /** Update counter. */
    var version: Long = 0
        internal set

    /** Vehicle identification number. Null until seen. */
    var vin: String? = null
        internal set

    /** Cluster MAC address. Null until seen. */
    var clusterMac: String? = null
        internal set

    /** When any field last updated, in ms. */
    var updatedAtMs: Long = 0
        internal set

    operator fun get(field: Int): Int = values[field]

    fun has(field: Int): Boolean = values[field] != UNKNOWN

    /** True if [field]'s bit is set in [changed]. */
    fun wasChanged(field: Int): Boolean = changed and (1L shl field) != 0L

    /**
     * An equal value leaves changed untouched. Neither version nor updatedAtMs moves here.
     */
    internal fun set(field: Int, v: Int) {
        if (values[field] != v) {
            values[field] = v
            changed = changed or (1L shl field)
        }
    }

    fun copyInto(other: Telemetry) {
        // Values are copied element by element, so other keeps its own array.
        values.copyInto(other.values)
        other.changed = changed
        other.version = version
        other.updatedAtMs = updatedAtMs
        other.vin = vin
        other.clusterMac = clusterMac
    }

    fun reset() {
        values.fill(UNKNOWN)
        changed = 0
        version = 0
        updatedAtMs = 0
        vin = null
        clusterMac = null
    }

    // NaN when not yet known.
    val odoKm: Double get() = scaled(Field.ODO_DECI_KM, 10.0)
    val tripKm: Double get() = scaled(Field.TRIP_DECI_KM, 10.0)
    val engineTempC: Int get() = EngineTemp.celsius(values[Field.ENGINE_TEMP_RAW])

    private fun scaled(field: Int, div: Double): Double {
        val raw = values[field]
        // For example, a raw value of 12345 with div 10.0 gives 1234.5 km.
        return if (raw == UNKNOWN) Double.NaN else raw / div
    }

    companion object {
        /**
         * Because -1 marks a missing value, a real -1 reads as not present through has().
         */
        const val UNKNOWN = -1
    }
}
