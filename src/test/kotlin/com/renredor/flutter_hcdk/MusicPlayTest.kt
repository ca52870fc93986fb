/*
 * Drives the player through play, pause, a song change, a seek and the end of a song, judging each
 * step by the status and progress events printed.
 */
package com.renredor.flutter_hcdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// J10
class MusicPlayTest : JobTest() {
    @Test
    fun songsPlayPauseSeekAndEnd() {
        boot("--granted", "--music", songs(3.0, 2.0).path)
        type("getMusicList", "pauseMusic", "playMusic")
        // The first song is prepared when the list is loaded.
        assertTrue(until { count("flutter musicPlayProgressChanged: ") > 0 })
        val paused = count("flutter musicPlayStatusChanged: 2")
        type("changeMusic {\"id\":2}", "pauseMusic")
        // Pausing the new song adds exactly one status 2.
        assertEquals(paused + 1, count("flutter musicPlayStatusChanged: 2"))
        // Seeking 1 s into the 2 s second song leaves one second to play before status 1 is
        // awaited.
        type("changMusicProgress {\"progress\":1}")
        assertTrue(until { printed("flutter musicPlayStatusChanged: 1") })
    }
}
