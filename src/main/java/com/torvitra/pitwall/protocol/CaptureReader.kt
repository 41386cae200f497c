package com.torvitra.pitwall.protocol

/**
 * Parses capture log lines of the form `<seconds> RX ... dec=<20 hex bytes>` into
 * timed frames (timestamps in ms). Lines that don't match are skipped.
 */
object CaptureReader {
    /**
     * Group 1 is the time in seconds; group 2 takes exactly 20 hex pairs, each optionally followed
     * by one space.
     */
    private val LINE = Regex("""^\s*(\d+(?:\.\d+)?)\s+RX\b.*?dec=((?:[0-9a-fA-F]{2}\s?){20})""")

    fun parse(lines: Sequence<String>): List<TimedFrame> =
        lines.mapNotNull { line ->
            val m = LINE.find(line) ?: return@mapNotNull null
            val hex = m.groupValues[2].filterNot { it.isWhitespace() }
            val bytes = ByteArray(Frame.SIZE) { i ->
                hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
            }
            // Seconds to ms, with fractional ms dropped by toLong.
            TimedFrame((m.groupValues[1].toDouble() * 1_000).toLong(), bytes)
        }.toList()
}
