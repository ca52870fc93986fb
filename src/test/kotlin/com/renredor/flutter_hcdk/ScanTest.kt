/*
 * Checks that a scan reports only the lights of the current light type, and not more often than
 * every 3.5 s: by default only YX-RGBCW- lights, after lightType 2 only YX-RGBCWPRO- ones, and
 * OTHER-NAME in neither.
 */
package com.renredor.flutter_hcdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

// J2
class ScanTest : JobTest() {
    /**
     * The latest list printed; throws if none has been printed yet.
     */
    private fun lastList() = lines.last { it.startsWith("flutter refreshDevices: ") }

    @Test
    fun scanListsTheLightsOfTheMode() {
        boot("--granted")
        type("@light YX-RGBCW-A1B2C3", "@light OTHER-NAME", "@light YX-RGBCWPRO-A1B2C3", "reScan", "@wait 3000")
        // Reports are at least 3.5 s apart.
        assertFalse(printed("flutter refreshDevices: {name=[YX-RGBCW-A1B2C3], connect=[0]}"))
        type("@wait 1000")
        assertEquals("flutter refreshDevices: {name=[YX-RGBCW-A1B2C3], connect=[0]}", lastList())
        // After the switch, the next list has only the PRO light.
        type("resetLightType {\"lightType\":2}", "@wait 4000")
        assertEquals("flutter refreshDevices: {name=[YX-RGBCWPRO-A1B2C3], connect=[0]}", lastList())
    }
}
