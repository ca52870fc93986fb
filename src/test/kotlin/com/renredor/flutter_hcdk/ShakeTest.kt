package com.renredor.flutter_hcdk

import org.junit.Assert.assertEquals
import org.junit.Test

// J13
class ShakeTest : JobTest() {
    private val frame = Regex("light YX-RGBCW-A1B2C3: 5e 07 05 03 .. .. .. 00 00 32 ef")

    @Test
    fun shakeSendsAColourWhileOn() {
        boot("--granted")
        connect("YX-RGBCW-A1B2C3")
        type("@shake")
        assertEquals(0, lines.count(frame::matches))
        type("shakeStateChanged {\"shakeState\":true}", "@shake")
        assertEquals(1, lines.count(frame::matches))
        // A second shake within a second is the same shake.
        type("@wait 200", "@shake")
        assertEquals(1, lines.count(frame::matches))
        type("@wait 900", "@shake")
        assertEquals(2, lines.count(frame::matches))
        type("shakeStateChanged {\"shakeState\":false}", "@wait 1100", "@shake")
        assertEquals(2, lines.count(frame::matches))
        // Shaking still works after the user leaves and comes back, and once after reopening.
        type("shakeStateChanged {\"shakeState\":true}", "@away", "@shake")
        assertEquals(3, lines.count(frame::matches))
        type("@reopen", "@wait 1100", "@shake")
        assertEquals(4, lines.count(frame::matches))
    }
}
