/*
 * Turns sensor readings into shake events: readings within 50 ms of the last processed one are
 * dropped, the change from the previous reading becomes a speed, and a speed of at least 5000
 * calls the callback, then triggers pause for one second.
 */
package com.renredor.flutter_hcdk.sensor

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.util.Log
import kotlin.math.sqrt

class MySensorListener(private val onShaked: (() -> Unit)?) : SensorEventListener {
    private val mSpeed = 5000 // 阈值，越小越灵敏
    private val mInterval = 50 //间隔时间

    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f

    private var lastTime = 0L
    private var shakeTime = 0L

    override fun onSensorChanged(event: SensorEvent) {
        try {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastTime < mInterval) {
                return
            }
            lastTime = currentTime

            val x = event.values[0]
            val y = event.values[1]
            val z = event.values[2]
            val deltaX = x - lastX
            val deltaY = y - lastY
            val deltaZ = z - lastZ

            lastX = x
            lastY = y
            lastZ = z

            // Equals the change's length times 200, dividing by the fixed 50 rather than the real
            // elapsed time; a change of length 25 gives exactly 5000.
            val speed = sqrt((deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ).toDouble()) / mInterval * 10000
            // Checked after the baseline update, so readings during the cooldown still move lastX,
            // lastY and lastZ.
            if ((System.currentTimeMillis() - shakeTime) < 1000) {
                //1秒内不再重复触发
                return
            }
            if (speed >= mSpeed) {
                shakeTime = System.currentTimeMillis()
                onShaked?.invoke()
                Log.e("SENSOR", "SHAKE")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
