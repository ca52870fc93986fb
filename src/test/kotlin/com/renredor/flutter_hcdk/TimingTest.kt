package com.renredor.flutter_hcdk

import org.junit.Assert.assertTrue
import org.junit.Test

// J5
class TimingTest : JobTest() {
    @Test
    fun timingRecordIsReadAndClipped() {
        boot("--granted")
        connect("YX-RGBCW-A1B2C3", "5e 08 04 19 1e 3d 07 09")
        type("readTimingData {\"name\":\"YX-RGBCW-A1B2C3\"}")
        // An hour of 25 and a second of 61 are out of range and read as 0.
        assertTrue(printed("reply readTimingData: [0, 30, 0, 7, 9]"))
        type("readTimingData {\"name\":\"YX-RGBCW-FFFFFF\"}")
        assertTrue(printed("reply readTimingData: []"))
    }
}
