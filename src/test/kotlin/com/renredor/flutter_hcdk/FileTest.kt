/*
 * Sends a 100-byte file from the app's cache folder WXTEMP to a connected light and checks the
 * name frame, the data packets and the progress reports, then that a missing file gives an error
 * and still lets command frames through.
 */
package com.renredor.flutter_hcdk

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

// J6
class FileTest : JobTest() {
    private val light = "light YX-RGBCW-A1B2C3: "

    @Test
    fun fileGoesToTheLightInPackets() {
        boot("--granted")
        // The file's bytes are 0 to 99, so each packet's first payload bytes show its offset.
        File(RuntimeEnvironment.getApplication().cacheDir, "WXTEMP").apply { mkdirs() }
            .resolve("x.zcx").writeBytes(ByteArray(100) { it.toByte() })
        connect("YX-RGBCW-A1B2C3")
        type("sendFileToDevices {\"names\":[\"YX-RGBCW-A1B2C3\"],\"fileName\":\"x.zcx\"}")
        assertTrue(until { printed("flutter transferProgress: 1.0") })
        // The name frame: 5e 08 04, the name's length and bytes, and their sum, low byte first.
        assertEquals(10, count(light + "5e 08 04 05 78 2e 7a 63 78 6a 02"))
        // 100 bytes make two packets: count 02 00, index 00 00, payload from byte 0; the second
        // has index 01 00 and starts at byte 64 (0x40).
        assertEquals(5, count(light + "aa 55 02 00 00 00 00 01 02"))
        assertEquals(5, count(light + "aa 55 02 00 01 00 40 41 42"))
        // After one packet of two, progress is 0.5.
        assertTrue(printed("flutter transferProgress: 0.5"))
        type("sendFileToDevices {\"names\":[\"YX-RGBCW-A1B2C3\"],\"fileName\":\"none.zcx\"}")
        assertTrue(printed("error sendFileToDevices: 错误 文件不存在"))
        // A missing file leaves command frames free to go.
        type("sendData {\"names\":[\"YX-RGBCW-A1B2C3\"],\"data\":[1]}")
        assertTrue(printed(light + "01"))
    }
}
