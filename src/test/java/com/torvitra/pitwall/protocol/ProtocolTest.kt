/*
 * Plain JUnit tests of the frame protocol. Frames are built with FrameBuilder and ClusterFrames,
 * decoded into Telemetry and described by FrameFields. Other tests store frames in FrameFile,
 * parse capture logs with CaptureReader, round-trip WearLink payloads and replay DemoRide through
 * ReplaySource. Each test reuses one 20-byte buffer f and one Telemetry t, so later frames
 * overwrite the buffer and update the same telemetry state. The receive helper applies the XOR
 * step twice before decoding, so the decoder gets the bytes the builder wrote, in the form the
 * link hands them over.
 */
package com.torvitra.pitwall.protocol

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ProtocolTest {
    /**
     * Twenty bytes is the length the decoder accepts, and a 19-byte array is refused further down.
     */
    private val f = ByteArray(20)
    private val t = Telemetry()

    /** As the link does: the bike XORs, the phone XORs back and decodes. */
    private fun receive(build: (ByteArray) -> Unit, now: Long = 1L): Boolean {
        build(f)
        Frame.xorInPlace(f)
        Frame.xorInPlace(f)
        return FrameDecoder.decode(f, t, now)
    }

    @Test
    fun framesDecodeIntoTelemetry() {
        // An odometer of 123 456 tenths reads back as 12 345.6 km, and -1 for the 0 to 60 time is
        // kept as -1 rather than cleared.
        assertTrue(receive({ FrameBuilder.live(it, 72, 123_456, 55, 110, 30, -1, 34, 6400) }))
        assertEquals(72, t[Field.SPEED_KMH]); assertEquals(12345.6, t.odoKm, 0.01)
        assertEquals(55, t[Field.FUEL_PCT]); assertEquals(-1, t[Field.ZERO_TO_60_DECI_S]); assertEquals(6400, t[Field.RPM])
        // Backlight isn't passed here, yet the test expects 80 to read back, so the status builder
        // fills in 80 when none is given.
        assertTrue(receive({ FrameBuilder.status(it, 0, 90, 14, brake = true, indicator = Indicator.LEFT, mil = true) }))
        assertEquals(0, t[Field.GEAR]); assertEquals(1, t[Field.BRAKE]); assertEquals(Indicator.LEFT, t[Field.INDICATOR])
        assertEquals(1, t[Field.MIL]); assertEquals(90, t.engineTempC); assertEquals(80, t[Field.BACKLIGHT_PCT])
        // A trip of 456 tenths reads back as 45.6 km, and 5 is stored as trip minutes.
        assertTrue(receive({ FrameBuilder.trip(it, 210, 456, 1, 5, 34) }))
        assertEquals(210, t[Field.RANGE_KM]); assertEquals(45.6, t.tripKm, 0.01); assertEquals(5, t[Field.TRIP_MINUTES])
        // The true flag selects the rear sensor, whose pressure 33, temperature 31 and paired 1
        // are stored.
        assertTrue(receive({ FrameBuilder.tpms(it, byteArrayOf(1, 2, 3, 4, 5, 6), true, 33, 31, 30) }))
        assertEquals(33, t[Field.TPMS_REAR_PSI]); assertEquals(31, t[Field.TPMS_REAR_TEMP_C]); assertEquals(1, t[Field.TPMS_REAR_PAIRED])
        assertTrue(receive({ FrameBuilder.vin(it, DemoRide.VIN) }))
        assertEquals(DemoRide.VIN, t.vin)
        // The MAC is stored lower-cased, whatever case it arrived in.
        assertTrue(receive({ FrameBuilder.clusterMac(it, "AA:BB:CC:01:02:03") }))
        assertEquals("aa:bb:cc:01:02:03", t.clusterMac)
    }

    @Test
    fun rejectedFramesLeaveTelemetryAlone() {
        // This accepted frame sets speed 40, a version and update time 5, and the refused frames
        // below must leave all three untouched.
        receive({ FrameBuilder.live(it, 40, 1000, 50, 90, 10, 20, 30, 3000) }, now = 5)
        val version = t.version
        FrameBuilder.live(f, 99, 1000, 50, 90, 10, 20, 30, 3000)
        // Altering byte 18 after the frame is built must make decode refuse the whole frame, so
        // speed 99 never lands.
        f[18] = (f[18] + 1).toByte()
        assertFalse(FrameDecoder.decode(f, t, 9))
        assertFalse(FrameDecoder.decode(ByteArray(19), t, 9))
        // A '[' placed in the VIN at byte 5 must also be refused, which leaves vin null.
        FrameBuilder.vin(f, DemoRide.VIN); f[5] = '['.code.toByte()
        assertFalse(FrameDecoder.decode(f, t, 9))
        assertEquals(40, t[Field.SPEED_KMH]); assertEquals(version, t.version); assertEquals(5, t.updatedAtMs); assertNull(t.vin)
    }

    @Test
    fun unknownRangeAndMissingTyreSensor() {
        // A range of -1 is stored as absent rather than as a number.
        receive({ FrameBuilder.trip(it, -1, 0, 0, 0, 0) })
        assertFalse(t.has(Field.RANGE_KM))
        // The first front reading is 30 psi and 29 °C. The second frame, for a missing sensor,
        // must leave those readings in place while front paired reads 0.
        receive({ FrameBuilder.tpms(it, byteArrayOf(1, 1, 1, 1, 1, 1), false, 30, 29, 30) })
        receive({ FrameBuilder.tpms(it, ByteArray(6), false, 12, 0, 0) })
        assertEquals(0, t[Field.TPMS_FRONT_PAIRED]); assertEquals(30, t[Field.TPMS_FRONT_PSI]); assertEquals(29, t[Field.TPMS_FRONT_TEMP_C])
    }

    @Test
    fun clusterFrames() {
        // Spaces, the dash and the +91 prefix are all stripped from the number.
        val caller = ClusterFrames.caller("+91 98765-43210")
        assertEquals("Caller · 9876543210", ClusterFrames.describe(caller))
        // Only the first 17 characters of the title appear in the description.
        assertEquals("Title · A very long song ", ClusterFrames.describe(ClusterFrames.musicTitle("A very long song title!")))
        // In musicState(1, 125, 245, 300), state 1 lands in byte 3. 125 s is stored as 2 min 5 s
        // in bytes 5 and 6, 245 s as 4 min 5 s in bytes 12 and 13, and byte 7 reads 255.
        val music = ClusterFrames.musicState(1, 125, 245, 300)
        assertEquals(listOf(1, 2, 5, 255, 4, 5), listOf(3, 5, 6, 7, 12, 13).map { music[it].toInt() and 0xFF })
        assertEquals("Music · paused", ClusterFrames.describe(music))
        val nav = ClusterFrames.nav(300, 4320, 4500, 0, Nav.PREFIX_LEFT)
        // Bytes 0 to 18 of a nav frame sum to 0xFF modulo 256.
        assertEquals(0xFF, (0 until 19).sumOf { nav[it].toInt() and 0xFF } and 0xFF)
        // The 4320 passed as the second argument is stored as 72, so it's taken in seconds and
        // written in minutes, 4320 / 60.
        assertEquals(listOf(300, 72, 4500, 3), listOf(Frame.u16(nav, 2), Frame.u16(nav, 4), Frame.u24(nav, 6), Frame.u8(nav, 14)))
        assertEquals("Nav · 300 m · arrow 0", ClusterFrames.describe(nav))
    }

    @Test
    fun frameFields() {
        // A 30 % backlight is described as level 3, next to ride mode 5, in the combined
        // "Backlight / mode" field.
        FrameBuilder.status(f, 3, 60, 12, indicator = Indicator.HAZARD, rideMode = 5, backlightPct = 30)
        val fields = FrameFields.decode(f).associate { it.label to it.value }
        assertEquals("3", fields["Gear"]); assertEquals("hazard", fields["Indicators"]); assertEquals("level 3 · mode 5", fields["Backlight / mode"])
        assertEquals("Status", FrameFields.kind(f)); assertEquals("5A 11", FrameFields.id(f))
        assertEquals("gear 3 · 12 V · temp 60 °C", FrameFields.summary(f))
        val before = f.copyOf()
        // Rebuilding with only the gear changed makes changed() report exactly one label.
        FrameBuilder.status(f, 4, 60, 12, indicator = Indicator.HAZARD, rideMode = 5, backlightPct = 30)
        assertEquals(listOf("Gear"), FrameFields.changed(before, f))
        // A frame shorter than a full one is summarised as "short frame" instead of being decoded.
        assertEquals("short frame", FrameFields.summary(ByteArray(3)))
        // For cluster frames, summary gives the same text as ClusterFrames.describe.
        assertEquals("Caller · 123", FrameFields.summary(ClusterFrames.caller("123")))
    }

    @Test
    fun frameFileKeepsFramesAndSurvivesACutTail() {
        val file = File.createTempFile("ride", ".pwf")
        val frames = DemoRide.frames(1).take(50)
        // Each frame is written at 1000 ms plus its own offset, and read() returns the start time
        // along with offsets relative to it.
        FrameFile.Writer(file, 1_000L).use { w -> frames.forEach { w.write(1_000L + it.atMs, it.bytes) } }
        val (start, read) = FrameFile.read(file)
        assertEquals(1_000L, start)
        assertEquals(frames.map { it.atMs }, read.map { it.atMs })
        frames.zip(read).forEach { (a, b) -> assertArrayEquals(a.bytes, b.bytes) }
        // Cutting 30 bytes off the end leaves a partial last record, yet read() must still return
        // a non-empty, shorter prefix whose frames are all intact.
        file.writeBytes(file.readBytes().let { it.copyOf(it.size - 30) })
        val cut = FrameFile.read(file).second
        assertTrue(cut.size in 1 until frames.size)
        cut.forEachIndexed { i, tf -> assertArrayEquals(frames[i].bytes, tf.bytes) }
    }

    @Test
    fun captureReaderKeepsRxLines() {
        // A full 20-byte frame in hex: 5A 10, then seventeen zero bytes, then FF.
        val hex = "5A 10 " + "00 ".repeat(17) + "FF"
        // Only the RX line is kept, and its leading 1.5 s becomes 1500 ms; TX lines and lines that
        // don't parse are dropped.
        val frames = CaptureReader.parse(sequenceOf("1.5 RX h=0x12 dec=$hex", "2.0 TX dec=$hex", "garbage"))
        assertEquals(1, frames.size)
        assertEquals(1500L, frames[0].atMs)
        assertEquals(0x5A, frames[0].bytes[0].toInt())
    }

    @Test
    fun wearLinkRoundTrips() {
        // Null fields must survive both round trips, and bytes that aren't WearLink encoding
        // decode to null instead of throwing.
        val ride = WearLink.Ride(62, 3, null, 118, 1234, 99L, true, 6200, Indicator.RIGHT)
        assertEquals(ride, WearLink.decodeRide(WearLink.encode(ride)))
        val parked = WearLink.Parked(36, null, 12.97, 77.59, 5L, false)
        assertEquals(parked, WearLink.decodeParked(WearLink.encode(parked)))
        assertNull(WearLink.decodeRide("gear=3".toByteArray()))
    }

    @Test
    fun demoRideReplaysIntoTelemetry() = runBlocking {
        var accepted = 0
        // Speed 0.0 replays without any pauses, and every demo frame must be accepted by the
        // decoder.
        ReplaySource(DemoRide.frames(1), speed = 0.0).run { if (FrameDecoder.decode(it, t, 1)) accepted++ }
        assertEquals(DemoRide.frames(1).size, accepted)
        assertEquals(DemoRide.VIN, t.vin); assertEquals(DemoRide.CLUSTER_MAC, t.clusterMac)
        // The demo ride is expected to end stopped, with the odometer above 123 450 tenths.
        assertTrue(t[Field.ODO_DECI_KM] > 123_450); assertEquals(0, t[Field.SPEED_KMH])
        // A looped replay with no pauses still stops when cancelled.
        var played = 0
        // A single frame looped with no delay is cancelled on its tenth delivery; played must stop
        // at exactly 10, and the check fails the test if the loop runs on to 1000.
        launch {
            ReplaySource(listOf(TimedFrame(0, f)), speed = 0.0, loop = true).run {
                check(++played < 1_000) { "the replay went on after its cancel" }
                if (played == 10) cancel()
            }
        }.join()
        assertEquals(10, played)
    }
}
