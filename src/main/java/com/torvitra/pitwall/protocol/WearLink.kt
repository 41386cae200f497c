/*
 * Turns ride telemetry and parked-bike snapshots into newline-separated key=value bytes and back,
 * with path constants for the message channels. Both encoders pass pairs through lines, and both
 * decoders read through parse into a map before converting each field, so keys must match on both
 * sides.
 */
package com.torvitra.pitwall.protocol

/**
 * Message paths and a line-based `key=value` encoding for the phone↔watch link.
 * Null values are left out when encoding; lines without a key are skipped when decoding.
 */
object WearLink {
    const val PATH_RIDE = "/pitwall/ride"
    const val PATH_ALERT = "/pitwall/alert"
    const val PATH_PARKED = "/pitwall/parked"
    const val PATH_RIDE_END = "/pitwall/ride-end"

    /** Live ride telemetry. */
    data class Ride(
        val speedKmh: Int, val gear: Int, val fuelPct: Int?,
        val rangeKm: Int?, val deciKm: Int, val startMs: Long, val demo: Boolean,
        val rpm: Int = 0, val indicator: Int = 0,
    )

    /** The parked bike's stored snapshot and location. */
    data class Parked(
        val fuelPct: Int?, val rangeKm: Int?, val lat: Double?, val lon: Double?,
        val savedAtMs: Long?, val demo: Boolean,
    )

    /**
     * With fuelPct null and rangeKm 120, no fuel line is written but "range=120" is, and decoding
     * gives fuelPct null again.
     */
    fun encode(r: Ride): ByteArray = lines(
        "speed" to r.speedKmh, "gear" to r.gear, "fuel" to r.fuelPct, "range" to r.rangeKm,
        "dkm" to r.deciKm, "start" to r.startMs, "demo" to r.demo, "rpm" to r.rpm, "ind" to r.indicator,
    )

    /** Returns null when the payload carries no valid speed. */
    fun decodeRide(b: ByteArray): Ride? {
        val m = parse(b)
        /**
         * Speed is required: if it is missing or not numeric, the whole decode returns null. Other
         * numbers fall back to 0 or null, and demo is true only for the exact text "true".
         */
        return Ride(
            speedKmh = m["speed"]?.toIntOrNull() ?: return null,
            gear = m["gear"]?.toIntOrNull() ?: 0,
            fuelPct = m["fuel"]?.toIntOrNull(),
            rangeKm = m["range"]?.toIntOrNull(),
            deciKm = m["dkm"]?.toIntOrNull() ?: 0,
            startMs = m["start"]?.toLongOrNull() ?: 0L,
            demo = m["demo"] == "true",
            rpm = m["rpm"]?.toIntOrNull() ?: 0,
            indicator = m["ind"]?.toIntOrNull() ?: 0,
        )
    }

    fun encode(p: Parked): ByteArray = lines(
        "fuel" to p.fuelPct, "range" to p.rangeKm, "lat" to p.lat, "lon" to p.lon,
        "at" to p.savedAtMs, "demo" to p.demo,
    )

    /**
     * Never fails: any missing or unreadable field becomes null, and demo becomes false.
     */
    fun decodeParked(b: ByteArray): Parked {
        val m = parse(b)
        return Parked(
            m["fuel"]?.toIntOrNull(), m["range"]?.toIntOrNull(),
            m["lat"]?.toDoubleOrNull(), m["lon"]?.toDoubleOrNull(),
            m["at"]?.toLongOrNull(), m["demo"] == "true",
        )
    }

    /**
     * Values are written with their toString, so Double and Boolean fields round-trip through the
     * matching decode conversions.
     */
    private fun lines(vararg kv: Pair<String, Any?>): ByteArray =
        kv.filter { it.second != null }.joinToString("\n") { "${it.first}=${it.second}" }.toByteArray()

    /**
     * Splits at the first '=', so a value may contain '='. Lines with no key are dropped, and a
     * repeated key keeps its last value.
     */
    private fun parse(b: ByteArray): Map<String, String> =
        String(b).lineSequence().mapNotNull { l ->
            val i = l.indexOf('='); if (i <= 0) null else l.substring(0, i) to l.substring(i + 1)
        }.toMap()
}
