/*
 * Turns a volume reading into an 11-byte color frame, or returns null when the reading is 50 or
 * below. A jump of more than 5 from the stored previous volume maps the volume straight to hue and
 * brightness. A null or steady reading instead steps the last hue and brightness, so the color
 * drifts back and forth. The companion fields carry that position and direction between calls, so
 * each result depends on earlier calls.
 */
package com.renredor.flutter_hcdk

import android.graphics.Color
import kotlin.math.abs

class VolDataUtil{
    companion object{

        /**
         * Only non-null volumes update this, so a null call leaves the next jump comparison
         * unchanged.
         */
        private var preVolume = 0.0
        private var lastColorHue = 60
        private var lastBrightness = 50
        private var isPlusRGB = true
        private var isPlusBri = true

        fun compoundDataWithVol(vol: Double?): ByteArray? {
            if(vol == null || vol>50) {
                var colorHue: Int
                var colorBriness: Int

                if (vol != null && abs(vol - preVolume) > 5) {
                    // Example: vol 72.4 truncates to 72, giving hue 72*360/100 = 259 and
                    // brightness 72.
                    colorHue = vol.toInt() % 100 * 360 / 100
                    colorBriness = vol.toInt() % 100
                } else {
                    // hue
                    if (lastColorHue <= 330) {
                        // Hue bounces in steps of 6: above 330 it turns down, below 30 it turns
                        // up, and in between the flag keeps the current direction.
                        if (lastColorHue < 30) {
                            isPlusRGB = true
                            colorHue = lastColorHue.plus(6)
                        } else if (!isPlusRGB) {
                            colorHue = lastColorHue.minus(6)
                        } else {
                            colorHue = lastColorHue.plus(6)
                        }
                    } else {
                        isPlusRGB = false
                        colorHue = lastColorHue.minus(6)
                    }

                    // brightness
                    if (lastBrightness <= 90) {
                        // Brightness bounces the same way between 20 and 90, in steps of 5.
                        if (lastBrightness < 20) {
                            isPlusBri = true
                            colorBriness = lastBrightness.plus(5)
                        } else if (!isPlusBri) {
                            colorBriness = lastBrightness.minus(5)
                        } else {
                            colorBriness = lastBrightness.plus(5)
                        }
                    } else {
                        isPlusBri = false
                        colorBriness = lastBrightness.minus(5)
                    }
                }

                lastColorHue = colorHue
                lastBrightness = colorBriness


                val color = Color.HSVToColor(
                    floatArrayOf(
                        colorHue.toFloat(),
                        1.0f,
                        1.0f
                    )
                )

                // Drops the alpha byte. The infix and/shr calls bind left to right, so each
                // channel is masked before it is shifted.
                val number = color and 0xFFFFFF

                val r = number and 0xFF0000 shr 16
                val g = number and 0x00FF00 shr 8
                val b = number and 0x0000FF

                if (vol != null) {
                    preVolume = vol
                }

                // Uses the same 11-byte layout as MainActivity.sendVibrationData.
                return byteArrayOf(
                    0x5e,
                    0x07,
                    0x05,
                    0x03,
                    r.toByte(),
                    g.toByte(),
                    b.toByte(),
                    0x00,
                    0x00,
                    colorBriness.toByte(),
                    0xef.toByte()
                )
            }
            // Volumes not above 50 produce no frame.
            return null
        }
    }
}
