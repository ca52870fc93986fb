/*
 * Checks that getMusicList leaves out songs of one second or less: of tones of 3, 0.5 and 2 s,
 * song2 is dropped and durations come in whole seconds.
 */
package com.renredor.flutter_hcdk

import org.junit.Assert.assertTrue
import org.junit.Test

// J9
class MusicListTest : JobTest() {
    @Test
    fun songsOverOneSecondAreListed() {
        boot("--granted", "--music", songs(3.0, 0.5, 2.0).path)
        type("getMusicList")
        assertTrue(printed("reply getMusicList: [{id=1, title=song1.wav, artist=<unknown>, duration=3}, {id=3, title=song3.wav, artist=<unknown>, duration=2}]"))
    }
}
