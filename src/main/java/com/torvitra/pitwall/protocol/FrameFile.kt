package com.torvitra.pitwall.protocol

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import java.util.zip.ZipException

/**
 * Record/replay container: a deflated stream of [TimedFrame]s.
 *
 * Layout: magic, a big-endian i64 start timestamp, then a zlib stream of records, each a
 * little-endian base-128 varint delta in ms followed by the 20 frame bytes.
 */
object FrameFile {
    private val MAGIC = byteArrayOf('P'.code.toByte(), 'W'.code.toByte(), 'F'.code.toByte(), '1'.code.toByte())

    /** Appends frames as they arrive; [flush] pushes what is buffered to the file. */
    class Writer(file: File, startMs: Long) : AutoCloseable {
        private val raw = FileOutputStream(file)
        private val out: OutputStream
        private var lastMs: Long = startMs
        private val deflater = Deflater(Deflater.BEST_SPEED)

        init {
            raw.write(MAGIC)
            // The start time is written big-endian, most significant byte first, as the loop in
            // read reassembles it.
            for (i in 7 downTo 0) raw.write(((startMs ushr (i * 8)) and 0xFF).toInt())
            // The final true makes flush() emit a zlib sync flush, so flushed records can be
            // inflated from a file that was never closed.
            out = BufferedOutputStream(
                DeflaterOutputStream(
                    raw,
                    deflater,
                    8 * 1024,
                    true
                ),
                8 * 1024
            )
        }

        fun write(atMs: Long, frame: ByteArray) {
            // Negative gaps are clamped to zero because the varint loop only encodes non-negative
            // values; lastMs then stays where the reader's sum is.
            var delta = (atMs - lastMs).coerceAtLeast(0)
            lastMs += delta
            // Seven bits per byte, low bits first, with the high bit meaning more follows. For
            // example, 300 ms becomes 0xAC 0x02.
            while (delta >= 0x80) {
                out.write(((delta and 0x7F) or 0x80).toInt())
                delta = delta ushr 7
            }
            out.write(delta.toInt())
            // Exactly 20 bytes are stored per record. Extra bytes are dropped, and a shorter frame
            // fails the write.
            out.write(frame, 0, Frame.SIZE)
        }

        /** Pushes buffered compressed bytes to the file so a crash loses at most the tail. */
        fun flush() {
            out.flush()
        }

        // Closing finishes the deflate stream, closes the file and frees the deflater.
        override fun close() {
            out.close()
            deflater.end()
        }
    }

    /**
     * Reads back what [Writer] wrote; a truncated tail (crash, still recording) is tolerated.
     * Frame times are relative to the start timestamp, which is returned alongside them.
     */
    fun read(file: File): Pair<Long, List<TimedFrame>> {
        if (!file.exists()) return Pair(0L, emptyList())
        FileInputStream(file).use { fin ->
            val head = ByteArray(12)
            // A file shorter than the header, or with other magic, reads as empty with start 0.
            if (fin.read(head) != 12 || !head.copyOf(4).contentEquals(MAGIC)) {
                return Pair(0L, emptyList())
            }
            var startMs = 0L
            for (i in 4 until 12) startMs = (startMs shl 8) or (head[i].toLong() and 0xFFL)

            val out = ArrayList<TimedFrame>()
            val input = DataInputStream(BufferedInputStream(InflaterInputStream(fin)))
            // Times accumulate from zero, so each frame's time is an offset from startMs.
            var atMs = 0L
            while (true) {
                try {
                    var delta = 0L
                    var shift = 0
                    while (true) {
                        val b = input.read()
                        // End of input inside a varint or frame drops that partial record and ends
                        // the read.
                        if (b < 0) throw EOFException()
                        delta = delta or ((b and 0x7F).toLong() shl shift)
                        if ((b and 0x80) == 0) break
                        shift += 7
                    }
                    val frame = ByteArray(Frame.SIZE)
                    input.readFully(frame)
                    atMs += delta
                    out.add(TimedFrame(atMs, frame))
                } catch (_: EOFException) {
                    break
                } catch (_: ZipException) {
                    // A damaged or unfinished tail — everything before it is good.
                    break
                }
            }
            input.close()
            return Pair(startMs, out)
        }
    }
}
