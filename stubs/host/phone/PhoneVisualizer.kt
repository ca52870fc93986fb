/*
 * Part of the phone stand-in (Phone.kt): the platform's Visualizer limits, which Robolectric's
 * ShadowVisualizer lacks (its static natives answer null and 0, and it is made without
 * RECORD_AUDIO), and the capture rate the app asks for, so that the phone can deliver frames at it.
 */
package phone

import android.Manifest
import android.content.pm.PackageManager
import android.media.audiofx.Visualizer
import android.os.Parcel
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

@Implements(Visualizer::class)
class PhoneVisualizer : ShadowVisualizer() {
    /** Milli-hertz, as Visualizer counts it. */
    var captureRate = 0
        private set

    /** Without RECORD_AUDIO the platform makes no Visualizer, and its constructor throws. */
    @Implementation
    protected fun native_setup(self: Any?, session: Int, id: IntArray?, attribution: Parcel?): Int =
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) Visualizer.SUCCESS else Visualizer.ERROR

    @Implementation
    override fun setDataCaptureListener(listener: Visualizer.OnDataCaptureListener?, rate: Int, waveform: Boolean, fft: Boolean): Int {
        captureRate = rate
        return super.setDataCaptureListener(listener, rate, waveform, fft)
    }

    companion object {
        @JvmStatic
        @Implementation
        fun getCaptureSizeRange() = intArrayOf(128, 1024)

        @JvmStatic
        @Implementation
        fun getMaxCaptureRate() = 20000
    }
}
