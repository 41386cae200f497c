package com.torvitra.pitwall.protocol

/** A stream of 20-byte frames, implemented for example by [ReplaySource]. */
interface FrameSource {
    /**
     * Plays the frames into [sink] paced by their timestamps, suspending between them so the
     * caller's thread is never held up.
     */
    suspend fun run(sink: (ByteArray) -> Unit)
}
