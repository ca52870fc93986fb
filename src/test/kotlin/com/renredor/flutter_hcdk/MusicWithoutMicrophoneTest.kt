/*
 * Boots with no permissions and answers the request the start makes; songs must still play while
 * the record permission is being asked for.
 */
package com.renredor.flutter_hcdk

import org.junit.Assert.assertTrue
import org.junit.Test

// J10, before the record permission is answered
class MusicWithoutMicrophoneTest : JobTest() {
    @Test
    fun songPlaysWithoutLights() {
        boot("--music", songs(3.0).path)
        type("@grant", "getMusicList")
        assertTrue(printed("asks: android.permission.RECORD_AUDIO"))
        assertTrue(until { count("flutter musicPlayProgressChanged: ") > 0 })
    }
}
