/*
 * Samples the microphone on a background thread and turns each buffer into a decibel level. Each
 * level goes through a main-looper handler, which forwards it to the Flutter channel and, while
 * the phone mic is selected, also to connected BLE devices as a packet. init must supply the
 * activity before startRecord. stopRecord only clears the volatile flag; the worker thread then
 * stops and releases the shared recorder itself.
 */
package com.renredor.flutter_hcdk.recorder

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.renredor.flutter_hcdk.VolDataUtil
import com.renredor.flutter_hcdk.bluetooth.BleManager
import com.renredor.flutter_hcdk.channel.ChannelManager
import kotlin.concurrent.thread
import kotlin.math.log10

object AudioRecoderManager {
    const val SAMPLE_RATE_IN_HZ = 44100
    /**
     * This is the platform's minimum buffer size for 44.1 kHz 16-bit PCM. It serves as both the
     * recorder's buffer size and the sample count of each read in the loop.
     */
    val BUFFER_SIZE = AudioRecord.getMinBufferSize(
        SAMPLE_RATE_IN_HZ,
        AudioFormat.CHANNEL_IN_DEFAULT,
        AudioFormat.ENCODING_PCM_16BIT)

    private val VOICE_VOLUME = 0
    private var preVolume = 0.0 //上一次的音量
    private lateinit var audioRecord: AudioRecord
    @Volatile
    private var recordering = false//标记是否正在录制
    private var worker: Thread? = null //上一次录制的线程
    private lateinit var context: Activity //传过来的需要录制音量的上下文
    private var micType = MicType.PHONE //麦克的类型

    fun getMicType(): Int {
        return micType
    }

    fun setMicType(micType: Int) {
        this.micType = micType
    }

    /**
     * The handler runs on the main thread, so readings posted from the worker arrive there in
     * order. A message with any other what code is ignored but still reported as handled.
     */
    val handler = Handler(Looper.getMainLooper(), Handler.Callback {
        if (it.what == VOICE_VOLUME){
            val obj = it.obj as Double

            //如果麦克是手机麦，就把音量转为数据包发出去
            if (getMicType() == MicType.PHONE) {
                sendData(obj)
            }

            preVolume = obj
            ChannelManager.notifyRecorderVolume(obj)
        }
        true
    })

    fun sendData(vol:Double) {
        VolDataUtil.compoundDataWithVol(vol).also {
            if (it != null) {
                // The packet goes to every connected device by name; with none connected, an empty
                // name list is passed.
                BleManager.getConnectedDevices().map {
                    data->data.device.name
                }.let { names ->
                    BleManager.sendDataToDevices(names,it)
                }
            }
        }
    }

    //初始化
    fun init(_context: Activity) {
        context = _context
    }

    fun initAudioRecord() {
        // A new recorder is built only if none exists or the existing one reports
        // STATE_UNINITIALIZED, so a released one is rebuilt.
        if (!(::audioRecord.isInitialized && audioRecord.state != AudioRecord.STATE_UNINITIALIZED)) {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE
            )
        }
    }

    fun startRecord() {
        if (!::context.isInitialized) throw IllegalStateException("AudioRecoderManager未成功初始化")

            // Below API 23 the permission is granted at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // When the permission is missing, this only asks for it with request code 2 and
                // returns without recording, so the caller has to start again once it is granted.
                context.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
            } else if (!recordering) {
                // A start while recording does nothing; a start soon after a stop waits for the
                // old thread to release the recorder.
                worker?.join()
                initAudioRecord()
                recordering = true
                worker = thread {
                    audioRecord.startRecording()
                    while (recordering) {
                        val buffer = ShortArray(BUFFER_SIZE)
                        //r是实际读取的数据长度
                        val r: Int = audioRecord.read(buffer, 0, BUFFER_SIZE)
                        var v = 0L
                        // 将 buffer 内容取出，进行平方和运算
                        for (i in buffer.indices) {
                            // Short times Short yields an Int, and 32768 squared is 1,073,741,824,
                            // below Int's maximum, so each term fits before it is widened to Long.
                            v += (buffer[i] * buffer[i]).toLong()
                        }

                        // 平方和除以实际读取的长度
                        val meanSquare = v / r.toDouble()

                        // 转换为分贝值
                        val db = 10 * log10(meanSquare)
                        // For example, a mean square of 10000 gives 10 * log10(10000) = 40 dB.
                        // 大概一秒10次
                        handler.sendMessage(Message.obtain(handler, VOICE_VOLUME, db))
                        Thread.sleep(100)
                    }
                    // This runs on the worker after the loop ends, so the recorder is stopped and
                    // released on the same thread that read from it; a failure here is only
                    // logged.
                    if (::audioRecord.isInitialized) {
                        if (audioRecord.state == AudioRecord.STATE_INITIALIZED) {
                            try {
                                audioRecord.stop()
                                audioRecord.release()
                            } catch (e: Exception) {
                                Log.d("peku", "停止出错了")
                            }
                        }
                    }
                }
            }
    }

    fun stopRecord() {
        // The loop sees this at its next check, after the current read and sleep, so recording
        // ends up to one pass later.
        recordering = false

    }
}
