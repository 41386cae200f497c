package com.torvitra.pitwall.protocol

import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

/** Replays recorded frames into a sink, reproducing the original timing. */
class ReplaySource(
    private val frames: List<TimedFrame>,
    private val speed: Double = 1.0,
    private val loop: Boolean = false
) : FrameSource {

    override suspend fun run(sink: (ByteArray) -> Unit) {
        if (frames.isEmpty()) return
        // One 20-byte buffer is reused for every frame handed to the sink.
        val buf = ByteArray(Frame.SIZE)
        do {
            // Each pass restarts timing, so a loop jumps from the last frame straight to the
            // first.
            var prevMs = frames.first().atMs
            for (f in frames) {
                val dt = f.atMs - prevMs
                // At speed 2.0, a 1000 ms gap waits 500 ms. A speed of zero or less plays with no
                // pauses. A frame with no wait yields instead, so a cancel still stops a loop.
                if (speed > 0 && dt > 0) delay((dt / speed).toLong()) else yield()
                prevMs = f.atMs
                f.bytes.copyInto(buf)
                // The sink must copy buf if it keeps it, because the next frame overwrites it.
                sink(buf)
            }
        } while (loop)
    }
}
