/*
 * Checks the start: with Bluetooth permissions it answers on the channel and registers a Bluetooth
 * state receiver, without them it first asks and registers only after a grant, and a refused start
 * asks again when the app is reopened.
 */
package com.renredor.flutter_hcdk

import android.bluetooth.BluetoothAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// J1
class StartTest : JobTest() {
    /**
     * True when any receiver registered on the application listens for ACTION_STATE_CHANGED.
     */
    private fun bluetoothReceiverRegistered() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        .any { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) }

    @Test
    fun startInstallsTheChannelAndTheBluetoothReceiver() {
        boot("--granted")
        type("checkHasNewFile")
        // With nothing shared, the reply has hasFile=false and an empty fileName.
        assertTrue(printed("reply checkHasNewFile: {hasFile=false, fileName=}"))
        assertTrue(bluetoothReceiverRegistered())
    }

    @Test
    fun withoutBluetoothPermissionsTheStartAsksForThemAndAGrantRegistersTheReceiver() {
        boot()
        assertTrue(printed("asks: android.permission.BLUETOOTH android.permission.BLUETOOTH_CONNECT android.permission.BLUETOOTH_ADMIN android.permission.BLUETOOTH_SCAN"))
        // Until the grant, no receiver for Bluetooth state is registered.
        assertFalse(bluetoothReceiverRegistered())
        type("@grant")
        assertTrue(bluetoothReceiverRegistered())
    }

    @Test
    fun aRefusedStartClosesAndOpensAgain() {
        boot()
        type("@deny", "@reopen")
        // The space after BLUETOOTH matches only the start's request: once at boot and once after
        // reopening.
        assertEquals(2, count("asks: android.permission.BLUETOOTH "))
    }
}
