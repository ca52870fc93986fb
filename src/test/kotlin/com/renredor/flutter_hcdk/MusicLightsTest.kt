package com.renredor.flutter_hcdk

import org.junit.Assert.assertTrue
import org.junit.Test

// J11
class MusicLightsTest : JobTest() {
    @Test
    fun playingSongSendsColourFrames() {
        boot("--granted", "--music", songs(3.0).path)
        connect("YX-RGBCW-A1B2C3")
        type("getMusicList", "changeMusic {\"id\":1}", "@wait 1000")
        // The Visualizer captures five frames a second.
        assertTrue(count("light YX-RGBCW-A1B2C3: 5e 07 05 03 ") >= 4)
    }
}
