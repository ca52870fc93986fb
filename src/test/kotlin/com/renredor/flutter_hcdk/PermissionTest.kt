/*
 * Runs the permission requests: a refused group brings up an explaining dialog whose Cancel shows
 * a toast, a permanent refusal offers the app's settings page, and the storage pair is asked for
 * and granted.
 */
package com.renredor.flutter_hcdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// J14
class PermissionTest : JobTest() {
    private val toast = "toast: 您拒绝了某些权限，有些功能可能无法使用，建议开启所有权限"

    @Test
    fun groupsAreAskedForAndRefusalsExplained() {
        boot()
        type("@grant", "permission")
        // One request asks for all four permissions together, in this order.
        assertTrue(printed("asks: android.permission.READ_EXTERNAL_STORAGE android.permission.RECORD_AUDIO android.permission.ACCESS_COARSE_LOCATION android.permission.ACCESS_FINE_LOCATION"))
        type("@deny")
        assertTrue(printed("dialog: Core fundamental are based on these permissions / Location / Files / Microphone [OK, Cancel]"))
        type("@press Cancel")
        assertTrue(printed(toast))
        // Bluetooth scan and connect were granted at the start.
        type("doBluePermission")
        // The only asks so far are the one at boot and the one for permission, so doBluePermission
        // asks nothing.
        assertEquals(2, count("asks: "))
        type("doAudioPermission")
        assertTrue(printed("asks: android.permission.RECORD_AUDIO"))
        type("@deny always")
        // A permanent refusal gives this dialog instead of the one with four groups.
        assertTrue(printed("dialog: You need to allow necessary permissions in Settings manually / Microphone [OK, Cancel]"))
        type("@press OK")
        assertTrue(printed("starts: android.settings.APPLICATION_DETAILS_SETTINGS"))
        type("@grant", "doWriteKaPermission")
        assertTrue(printed("asks: android.permission.READ_EXTERNAL_STORAGE android.permission.WRITE_EXTERNAL_STORAGE"))
        type("@grant")
        // Only the earlier Cancel produced a toast; granting adds none.
        assertEquals(1, count("toast: "))
    }
}
