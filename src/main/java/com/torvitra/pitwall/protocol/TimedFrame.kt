package com.torvitra.pitwall.protocol

/** One received frame with its arrival time — a row in a recording. */
class TimedFrame(val atMs: Long, val bytes: ByteArray)
