/*
 * Samples the microphone on a background thread, turns each buffer into a decibel-style level and
 * posts it to a main-thread handler. The handler forwards every level to ChannelManager and, while
 * mode is 0, also turns it into a colour packet sent to every connected BLE device. setContext
 * must be called before startRecording, which only asks for the record permission when it is
 * missing. stopRecording just clears a flag, and the worker thread then stops and releases the
 * AudioRecord itself, so the next start builds a new one.
 */
package com.renredor.flutter_hcdk.audio

import android.Manifest
import android.annotation.SuppressLint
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
import com.renredor.flutter_hcdk.LightColorCycler
import com.renredor.flutter_hcdk.bluetooth.BleManager
import com.renredor.flutter_hcdk.channel.ChannelManager
import com.renredor.flutter_hcdk.recorder.MicType
import kotlin.concurrent.thread
import kotlin.math.log10

@SuppressLint("StaticFieldLeak")
object AudioRecordManager {
    private lateinit var audioRecord: AudioRecord
    @Volatile
    private var isRecording: Boolean = false
    /**
     * The worker thread of the last start; the next start waits for it to stop and release.
     */
    private var worker: Thread? = null
    private lateinit var context: Activity
    private val MSG_LEVEL = 0x0
    private var mode = MicType.PHONE
    /**
     * Runs on the main looper, so the BLE dispatch and the channel notification happen on the main
     * thread even though levels are measured on the worker thread.
     */
    val handler = Handler(Looper.getMainLooper(), Handler.Callback {message ->
        if(message.what == MSG_LEVEL){
            val level = message.obj as Double
            // Only the phone mic drives the lights; any other mode still reports the volume.
            if(mode == MicType.PHONE){
                dispatchAudio(level)
            }
            ChannelManager.notifyRecorderVolume(level)
        }
        true
    })

    val minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT)

    fun setMode(mode: Int){
        this.mode = mode
    }

    private fun dispatchAudio(value: Double){
        // A null packet means nothing is sent for this level.
        val rgbPacket = LightColorCycler.Companion.toPacket(value)  ?: return
        BleManager.getConnectedDevices().map { it.device.name }.let {
            BleManager.sendDataToDevices(it, rgbPacket)
        }
    }

    fun setContext(context: Activity) {
        this.context = context
    }

    @SuppressLint("MissingPermission")
    fun initAudioRecord(){
        // A released recorder reports STATE_UNINITIALIZED, so this builds a fresh one after every
        // stop.
        if(!::audioRecord.isInitialized || audioRecord.state == AudioRecord.STATE_UNINITIALIZED){
            audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize)
        }
    }

    @SuppressLint("MissingPermission")
    fun startRecording(){
        if(!::context.isInitialized) throw IllegalStateException("AudioRecoderManager未成功初始化")
            // Below API 23 the permission is granted at install.
            if(Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                context.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
            } else if(!isRecording) {
                // A start while recording does nothing; a start soon after a stop waits for the
                // old worker to release the recorder.
                worker?.join()
                initAudioRecord()
                isRecording = true
                worker = thread(start = true ){
                    audioRecord.startRecording()

                    // The loop ends on the first pass after stopRecording clears the flag, up to
                    // one read plus about 100 ms later.
                    while (isRecording){
                        val buffer = ShortArray(minBufferSize)
                        val readSize = audioRecord.read(buffer, 0, minBufferSize)

                        // 获取音量根据公式
                        var v: Long = 0
                        //将 buffer 内容取出，进行平方和运算
                        for (i in 0 until minBufferSize) {
                            v += (buffer[i] * buffer[i]).toLong()
                        }
                        // 平方和除以数据总长度，得到音量大小。
                        val level = 10* log10(v / readSize.toDouble())
                        handler.sendMessage(Message.obtain(handler, MSG_LEVEL, level))
                        // Limits level updates to about ten per second.
                        Thread.sleep(100)
                    }
                    // Stop and release run on this thread after the last read, so the recorder is
                    // never released while a read is still in progress.
                    if(::audioRecord.isInitialized && audioRecord.state == AudioRecord.STATE_INITIALIZED){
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

    fun stopRecording(){
        isRecording = false
    }


}
