/*
 * Checks three rules without booting the app: the layout of BleManager's data packets, how
 * LightColorCycler turns a sound level into a colour frame or sweeps its colour, and when
 * MySensorListener counts a shake.
 */
package com.renredor.flutter_hcdk

import android.hardware.Sensor
import com.renredor.flutter_hcdk.bluetooth.BleManager
import com.renredor.flutter_hcdk.sensor.MySensorListener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun packetCarriesCountIndexPayloadAndSum() {
        // Payload 1 2 3 4, count 300, index 258 and 3 bytes taken; count and index go low byte
        // first, 2c 01 and 02 01.
        val packet = BleManager.buildPacket(byteArrayOf(1, 2, 3, 4), 300, 258, 3)
        assertArrayEquals(byteArrayOf(0xaa.toByte(), 0x55, 44, 1, 2, 1, 1, 2, 3), packet.copyOf(9))
        assertEquals(72, packet.size)
        // After the three payload bytes, the rest of the 64-byte payload area (bytes 6 to 69) is
        // ff.
        assertEquals(List(61) { 0xff.toByte() }, packet.slice(9 until 70))
        // The checksum is the unsigned sum of the first 70 bytes, low byte in 70 and high byte in
        // 71.
        val sum = packet.take(70).sumOf { it.toInt() and 0xff }
        assertEquals(sum and 0xff, packet[70].toInt() and 0xff)
        assertEquals(sum shr 8, packet[71].toInt())
    }

    @Test
    fun colourFollowsLoudInputAndSweepsWithout() {
        // The last input is shared state in the companion, so it is reset before the checks.
        LightColorCycler.setLastInput(0.0)
        // 50 dB is not loud enough and gives no packet.
        assertNull(LightColorCycler.Companion.toPacket(50.0))
        // 73.9: hue 73 * 360 / 100 = 262, a violet of full saturation (5e 00 ff); brightness 73.
        val loud = LightColorCycler.Companion.toPacket(73.9)!!
        assertArrayEquals(byteArrayOf(94, 7, 5, 3, 94, 0, 0xff.toByte(), 0, 0, 73, 0xef.toByte()), loud)
        // Within 5 of the last input, the sweep goes on: hue and brightness climb, then turn at the top.
        LightColorCycler.Companion.toPacket(75.0)
        // 75.0 is within 5 of 73.9, so the sweep steps: hue 262 to 268 and brightness 73 to 78.
        assertEquals(268, LightColorCycler.getHue())
        assertEquals(78, LightColorCycler.getBrightness())
        LightColorCycler.setHue(336)
        LightColorCycler.setBrightness(95)
        // With no input the sweep also steps; from 336 and 95 it passes the top, so it turns back
        // to 330 and 90.
        LightColorCycler.Companion.toPacket(null)
        assertEquals(330, LightColorCycler.getHue())
        assertEquals(90, LightColorCycler.getBrightness())
    }

    @Test
    fun shakeNeedsSpeedAndASecondBetween() {
        var shakes = 0
        // The callback only counts the shakes the listener reports.
        val listener = MySensorListener { shakes++ }
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        fun event(x: Float) {
            // Sleeping 60 ms keeps each event more than 50 ms after the one before.
            Thread.sleep(60)
            listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, 0f, 0f)).build())
        }
        // A change of 25 in 50 ms is the threshold.
        event(24f)
        assertEquals(0, shakes)
        // From 24 to 49 is a change of 25: one shake.
        event(49f)
        assertEquals(1, shakes)
        // A change of 49 less than a second after the last shake does not count.
        event(0f)
        assertEquals(1, shakes)
        Thread.sleep(1000)
        // After a second's pause, 0 to 25 counts again.
        event(25f)
        assertEquals(2, shakes)
    }
}
