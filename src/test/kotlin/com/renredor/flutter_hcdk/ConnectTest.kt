/*
 * Takes one light through connect, disconnect, a dropped link and repeated connects, judging each
 * step by the replies and events the app prints.
 */
package com.renredor.flutter_hcdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// J3
class ConnectTest : JobTest() {
    @Test
    fun lightConnectsDisconnectsAndDrops() {
        boot("--granted")
        connect("YX-RGBCW-A1B2C3")
        assertTrue(printed("reply connectDevice: true"))
        assertTrue(printed("flutter devicePrepared: YX-RGBCW-A1B2C3"))
        type("disConnectDevice {\"name\":\"YX-RGBCW-A1B2C3\"}")
        assertTrue(printed("reply disConnectDevice: false"))
        type("connectDevice {\"name\":\"YX-RGBCW-A1B2C3\"}", "@drop YX-RGBCW-A1B2C3")
        // Both connects so far replied true; the drop shows up as a deviceSelfDisConnected event.
        assertEquals(2, count("reply connectDevice: true"))
        assertTrue(printed("flutter deviceSelfDisConnected: YX-RGBCW-A1B2C3"))
        // A light that is not connected, connected or unknown answers at once.
        type("disConnectDevice {\"name\":\"YX-RGBCW-A1B2C3\"}")
        // This second disconnect also replies false, straight away.
        assertEquals(2, count("reply disConnectDevice: false"))
        type("connectDevice {\"name\":\"YX-RGBCW-A1B2C3\"}", "connectDevice {\"name\":\"YX-RGBCW-A1B2C3\"}")
        // Two connects in a row both reply true, bringing the total to four.
        assertEquals(4, count("reply connectDevice: true"))
        // A name that no scan has found replies false.
        type("connectDevice {\"name\":\"YX-RGBCW-FFFFFF\"}")
        assertTrue(printed("reply connectDevice: false"))
    }
}
