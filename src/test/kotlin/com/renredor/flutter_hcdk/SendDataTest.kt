package com.renredor.flutter_hcdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// J4
class SendDataTest : JobTest() {
    private val light = "light YX-RGBCW-A1B2C3: "

    @Test
    fun framesReachTheLight() {
        boot("--granted")
        connect("YX-RGBCW-A1B2C3")
        type("sendData {\"names\":[\"YX-RGBCW-A1B2C3\"],\"data\":[94,7,5,3,255,0,0,0,0,300,239]}")
        // Each number keeps its low 8 bits: 255 is ff, 300 is 2c.
        assertTrue(printed(light + "5e 07 05 03 ff 00 00 00 00 2c ef"))
        type("sendData {\"names\":[\"YX-RGBCW-A1B2C3\"],\"data\":[]}")
        assertEquals(1, count(light))
        // Delayed frames go 400 ms apart, after the last frame.
        for (i in 2..4) type("sendData {\"names\":[\"YX-RGBCW-A1B2C3\"],\"data\":[$i],\"isDelay\":true}")
        assertEquals(1, count(light))
        for (frames in 2..4) {
            type("@wait 390")
            assertEquals(frames - 1, count(light))
            type("@wait 10")
            assertEquals(frames, count(light))
        }
    }
}
