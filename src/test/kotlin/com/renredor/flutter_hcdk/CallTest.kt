/*
 * Checks that a ringing call pauses the playing song: exactly one more paused status (2) is
 * printed, progress reports stop while time passes, and playMusic brings them back.
 */
package com.renredor.flutter_hcdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// J16
class CallTest : JobTest() {
    @Test
    fun ringingCallPausesTheSong() {
        boot("--granted", "--music", songs(3.0).path)
        type("getMusicList")
        assertTrue(until { count("flutter musicPlayProgressChanged: ") > 0 })
        val paused = count("flutter musicPlayStatusChanged: 2")
        type("@ring 5551234")
        assertEquals(paused + 1, count("flutter musicPlayStatusChanged: 2"))
        val progress = count("flutter musicPlayProgressChanged: ")
        // No new progress lines over 1.5 simulated seconds show that playback really stopped, not
        // only its reported status.
        type("@wait 1500")
        assertEquals(progress, count("flutter musicPlayProgressChanged: "))
        type("playMusic")
        assertTrue(until { count("flutter musicPlayProgressChanged: ") > progress })
    }
}
