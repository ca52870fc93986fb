package com.renredor.flutter_hcdk

import org.junit.Assert.assertEquals
import org.junit.Test

// J16
class CallTest : JobTest() {
    @Test
    fun ringingCallReportsThePause() {
        boot("--granted", "--music", songs(3.0).path)
        type("getMusicList", "@wait 500")
        val paused = count("flutter musicPlayStatusChanged: 2")
        type("@ring 5551234")
        assertEquals(paused + 1, count("flutter musicPlayStatusChanged: 2"))
    }
}
