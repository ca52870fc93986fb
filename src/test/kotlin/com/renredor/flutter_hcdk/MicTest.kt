package com.renredor.flutter_hcdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// J12
class MicTest : JobTest() {
    private val frame = "light YX-RGBCW-A1B2C3: 5e 07 05 03 "
    private val level = "flutter ChangeRecorderVol: "

    @Test
    fun loudMicSendsLevelsAndFrames() {
        boot("--granted")
        connect("YX-RGBCW-A1B2C3")
        type("@mic 20000", "startRecord", "@wait 1000")
        // A sine of amplitude 20000 has a mean square of 2e8: 83 dB.
        assertTrue(count(level + "83.0") >= 5)
        assertTrue(count(frame) >= 5)
        type("changGrooveMic {\"mic\":1}")
        val frames = count(frame)
        val levels = count(level)
        type("@wait 500")
        assertEquals(frames, count(frame))
        assertTrue(count(level) > levels)
        type("@mic 0", "@wait 300", "changGrooveMic {\"mic\":0}", "@wait 500")
        // Silence is below 50 dB: no frames.
        assertEquals(frames, count(frame))
        assertTrue(printed(level + "-Infinity"))
        type("stopRecord", "@wait 300")
        val last = count(level)
        type("@wait 500")
        assertEquals(last, count(level))
        type("@mic 20000", "startRecord", "startRecord")
        assertOneWorker()
        type("stopRecord", "startRecord")
        assertOneWorker()
    }

    /** One worker records, however often recording starts: a level each 100 ms at most. */
    private fun assertOneWorker() {
        val levels = count(level)
        val start = System.nanoTime()
        type("@wait 1000")
        val tenths = (System.nanoTime() - start) / 100_000_000
        assertTrue(count(level) - levels in 5..tenths + 2)
    }
}
