/*
 * Checks that the app's BLE scan follows the adapter's state: a scan is running after reScan,
 * turning Bluetooth off stops it and makes sendData ask for Bluetooth to be enabled, and turning
 * it on again restarts scanning and reports the light.
 */
package com.renredor.flutter_hcdk

import android.bluetooth.BluetoothAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

// J15
class BluetoothTest : JobTest() {
    /**
     * Counts the scans active on Robolectric's shadow of the LE scanner; no scanner counts as
     * zero.
     */
    private fun scans() = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner?.let { shadowOf(it).activeScans.size } ?: 0

    @Test
    fun scanStopsAndStartsWithBluetooth() {
        boot("--granted")
        type("@light YX-RGBCW-A1B2C3", "reScan", "@wait 4000")
        assertEquals(1, scans())
        type("@bluetooth off")
        assertEquals(0, scans())
        type("sendData {\"names\":[\"YX-RGBCW-A1B2C3\"],\"data\":[1]}")
        assertTrue(printed("starts: android.bluetooth.adapter.action.REQUEST_ENABLE"))
        // Clearing the lines means only a report made after Bluetooth returns can match below.
        lines.clear()
        type("@bluetooth on", "@wait 4000")
        // The receiver registers itself again on each change; Robolectric then delivers twice.
        assertTrue(scans() > 0)
        assertTrue(printed("flutter refreshDevices: {name=[YX-RGBCW-A1B2C3], connect=[0]}"))
    }
}
