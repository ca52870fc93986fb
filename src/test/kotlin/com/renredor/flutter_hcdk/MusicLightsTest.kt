package com.renredor.flutter_hcdk

import com.renredor.flutter_hcdk.music.MusicManager
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// J11
class MusicLightsTest : JobTest() {
    @Test
    fun playingSongSendsColourFrames() {
        boot("--granted", "--music", songs(3.0, 3.0).path)
        connect("YX-RGBCW-A1B2C3")
        type("getMusicList", "changeMusic {\"id\":1}", "@wait 1000")
        // The Visualizer captures five frames a second.
        assertTrue(count("light YX-RGBCW-A1B2C3: 5e 07 05 03 ") >= 4)
        // The next song's Visualizer replaces and releases this one.
        val first = MusicManager.visualizer!!
        type("changeMusic {\"id\":2}", "@wait 500")
        assertThrows(IllegalStateException::class.java) { first.enabled }
    }
}
