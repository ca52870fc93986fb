/*
 * Connects one Flutter method channel to the app's native audio, music, permission, Bluetooth and
 * file code, in both directions. init stores the channel and installs a single handler that routes
 * each incoming call by method name to the matching manager. It also registers a device-list
 * listener that pushes refreshes back to Flutter. The notify functions send native events to
 * Flutter over the same stored channel. init must run before any notify call or device-change
 * callback, because they all read the lateinit channel.
 */
package com.renredor.flutter_hcdk.channel

import android.util.Log
import com.renredor.flutter_hcdk.MainActivity
import com.renredor.flutter_hcdk.bluetooth.BleManager
import com.renredor.flutter_hcdk.bluetooth.LightType
import com.renredor.flutter_hcdk.music.MusicManager
import com.renredor.flutter_hcdk.permission.PermissionManager
import com.renredor.flutter_hcdk.audio.AudioRecordManager
import com.renredor.flutter_hcdk.sensor.MySensorManager
import com.renredor.flutter_hcdk.utils.LogUtils
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// 调用安卓
object ChannelManager {

    /**
     * Assigned only by init; every call to Flutter goes through this instance.
     */
    private lateinit var methodChannel: MethodChannel

    /**
     * Throws IllegalStateException with this message when init has not yet assigned the channel,
     * instead of the plain lateinit access error.
     */
    private fun checkInitialized() {
        check(::methodChannel.isInitialized) { "ChannelManager没有初始化" }
    }

    /**
     * Calling this again points all later notifications at the new channel, installs a fresh
     * handler and registers the device listener again.
     */
    fun init(
        _methodChannel: MethodChannel,
    ) {
        methodChannel = _methodChannel

        methodChannel.setMethodCallHandler { call, result ->
            Log.e("test", "android-method:" + call.method)
            when (call.method) {
                // 切换拾音
                "changGrooveMic" -> {
                    // When mic is absent, the handler returns early and setMode is skipped.
                    val mic = call.argument<Int>("mic") ?: return@setMethodCallHandler
                    AudioRecordManager.setMode(mic)
                }

                // 权限
                "permission" -> {
                    PermissionManager.doPermission()

                }

                // 音乐播放进度
                "changMusicProgress" -> {
                    val progress = call.argument<Int>("progress") ?: return@setMethodCallHandler
                    MusicManager.seekTo(progress)
                }


                // 重新扫描
                "reScan" -> {
                    // The scan runs in a coroutine on the main thread, so the handler returns
                    // before the scan finishes.
                    GlobalScope.launch(Dispatchers.Main) {
                        BleManager.scanLeDevice(true)
                    }

                }

                // 重新连接设备
                "connectDevice" -> {
                    GlobalScope.launch(Dispatchers.Main) {
                        // The argument is read inside the coroutine; if name is absent, the
                        // coroutine ends and no result is sent.
                        val name = call.argument<String>("name") ?: return@launch
                        val re = BleManager.connectByName(name)
                        // Flutter's future completes only once connectByName returns, and its
                        // value is passed back unchanged.
                        result.success(re)
                    }
                }
                // 断开设备
                "disConnectDevice" -> {
                    GlobalScope.launch(Dispatchers.Main) {
                        val name = call.argument<String>("name") ?: return@launch
                        val re = BleManager.disconnectByName(name)
                        result.success(re)
                    }
                }

                // 发送数据
                "sendData" -> {
                    val names = call.argument<List<String>>("names")
                    val data = call.argument<List<Number>>("data")
                    val isDelay = call.argument<Boolean>("isDelay") ?: false
                    // Both lists must be present and non-empty; otherwise nothing is sent.
                    if (!names.isNullOrEmpty() && !data.isNullOrEmpty()) {
                        val byteArray = ByteArray(data.size)
                        // Each number is narrowed to Int and then to Byte, which keeps the low 8
                        // bits: 255 becomes -1 and 300 (0x12C) becomes 44 (0x2C).
                        data.forEachIndexed { index, number ->
                            byteArray[index] = number.toInt().toByte()
                        }
                        // isDelay is false when Flutter omits it.
                        BleManager.sendDataToDevices(names, byteArray, isDelay)
                    }
                }


                //改变音乐
                "changeMusic" -> {
                    val id = call.argument<Int>("id")
                    if (id != null) {
                        MusicManager.playById(id)
                    }

                }

                //切换灯的混色模式
                "resetLightType" -> {
                    // Values 0, 1 and 2 select RGBCW, COLORFUL and RGBCWPRO. Any other number
                    // leaves the mode unchanged but still triggers the rescan below.
                    val mode = call.argument<Int>("lightType") ?: return@setMethodCallHandler
                    when (mode) {
                        0 -> BleManager.mode = LightType.RGBCW //RGBCW
                        1 -> BleManager.mode = LightType.COLORFUL //colorful
                        2 -> BleManager.mode = LightType.RGBCWPRO //RGBCWPRO
                    }
                    // A fresh scan follows every mode request.
                    GlobalScope.launch(Dispatchers.Main) {
                        BleManager.scanLeDevice(true)
                    }
                    LogUtils.error("设备模式 " + mode)
                }

                //获取所有音乐
                "getMusicList" -> {
                    GlobalScope.launch(Dispatchers.Main) {
                        val list = MusicManager.loadMusic()
                        // Each track becomes a map of id, title, artist and duration, so the list
                        // crosses the channel as standard codec types.
                        val songs = list.map {
                            mapOf(
                                "id" to it.id,
                                "title" to it.title,
                                "artist" to it.artist,
                                "duration" to it.duration
                            )
                        }
                        result.success(songs)
                    }
                }

                //暂停音乐
                "pauseMusic" -> {
                    MusicManager.pause()
                }

                //播放音乐
                "playMusic" -> {
                    MusicManager.play()
                }

                // 开启蓝牙权限
                "doBluePermission" -> {
                    PermissionManager.requestBluetoothPermissions()
                }

                // 开启读写文件权限
                "doWriteKaPermission" -> {
                    PermissionManager.requestStoragePermissions()
                }

                // 开启录音权限
                "doAudioPermission" -> {
                    PermissionManager.requestAudioPermissions()

                }

                // 开始录音
                "startRecord" -> {
                    AudioRecordManager.startRecording()
                }

                // 停止录音
                "stopRecord" -> {
                    AudioRecordManager.stopRecording()
                }

                // 摇一摇的开关状态
                "shakeStateChanged" -> {
                    val state = call.argument<Boolean>("shakeState") ?: return@setMethodCallHandler
                    MySensorManager.isOpenShake.value = state
                }

                // 检查列表里有没有文件还没有处理
                "checkHasNewFile" -> {
                    // Reports the pending flag and file name first and clears the flag afterwards,
                    // so a given file is reported as new only once. The stored name is not
                    // cleared.
                    result.success(
                        mapOf(
                            "hasFile" to MainActivity.hasPendingFile,
                            "fileName" to MainActivity.pendingFileName
                        )
                    )
                    MainActivity.hasPendingFile = false
                }

                // 获取本地的
                "getAllLocalFile" -> {
                    // Local files live in the WXTEMP folder under the app cache directory; when
                    // that folder does not exist, an empty list is returned.
                    val WXTEMPDirectory =
                        File(MainActivity.context.cacheDir, "WXTEMP")
                    if (!WXTEMPDirectory.exists()) {
                        result.success(ArrayList<File>())
                        return@setMethodCallHandler
                    }
                    val localFiles = WXTEMPDirectory.listFiles()
                    // Each entry holds the last-modified time in milliseconds since the epoch, the
                    // absolute path and the bare file name.
                    result.success(
                        localFiles!!.map {
                            mapOf<String, Any>(
                                "modifyTime" to it.lastModified(),
                                "path" to it.absolutePath,
                                "fileName" to it.name
                            )
                        }
                    )
                }

                // 蓝牙发送文件到设备
                "sendFileToDevices" -> {
                    val names = call.argument<List<String>>("names")
                    val fileName = call.argument<String>("fileName")
                    val WXTEMPDirectory =
                        File(MainActivity.context.cacheDir, "WXTEMP")
                    // The file is resolved inside WXTEMP using the name Flutter sent, so both this
                    // call and getAllLocalFile read from the same folder.
                    val file = File(WXTEMPDirectory, fileName)
                    if (!file.exists()) {
                        result.error("错误", "文件不存在", null)
                        return@setMethodCallHandler
                    }
                    // 发送文件到设备
                    if (names != null) {
                        // The transfer starts only when a device name list is supplied; progress
                        // is reported later through notifyTransferProgress.
                        BleManager.sendFileToDevices(file, names)
                    }
                }

                // 停止蓝牙发送文件
                "stopSendFile" -> {
                    BleManager.clearSendingFile()
                }

                // 读取设备的定时数据
                "readTimingData" -> {
                    val name = call.argument<String>("name") ?: return@setMethodCallHandler
                    // The read runs in a main-thread coroutine, and Flutter receives whatever list
                    // readDataFromDevice returns for that device.
                    GlobalScope.launch(Dispatchers.Main) {
                        val list = BleManager.readDataFromDevice(name)
                        result.success(list)
                    }
                }

                else -> {}
            }
        }

        // 注册设备列表变化的监听，主动调用flutter刷新设备列表
        BleManager.deviceChanged = { deviceList ->
            checkInitialized()
            // Sends two parallel lists, so index i in both name and connect describes the same
            // device, for example name[1] and connect[1].
            val finalMap = mutableMapOf<String, Any>()
            finalMap["name"] = deviceList.map { it.device.name }
            finalMap["connect"] = deviceList.map { it.connectState }
            Log.d("peku", "deviceChanged" + finalMap)
            methodChannel.invokeMethod("refreshDevices", finalMap)
        }
    }

    // 调用flutter

    // 音乐播放进度
    fun notifyMusicPlayProgress(progress: Int) {
        checkInitialized()
        // Like the other notify functions, this sends one value under a fixed method name and does
        // not wait for a reply from Flutter.
        methodChannel.invokeMethod("musicPlayProgressChanged", progress)
    }

    // 音乐播放状态
    fun notifyMusicPlayStatus(isPlay: Int) {
        checkInitialized()
        // The play state is sent as an Int rather than a Boolean, so Flutter receives a number.
        methodChannel.invokeMethod("musicPlayStatusChanged", isPlay)
    }

    // 有个新的文件过来了，通知flutter处理
    fun notifyNewFile(newFileName: String) {
        checkInitialized()
        // The name is wrapped in a map under the key fileName, the same key checkHasNewFile uses.
        methodChannel.invokeMethod("hasNewFile", mapOf("fileName" to newFileName))
    }

    // 录音器的音量
    fun notifyRecorderVolume(volume: Double) {
        checkInitialized()
        // The volume is forwarded as a double exactly as received, with no scaling applied here.
        methodChannel.invokeMethod("ChangeRecorderVol", volume)
    }

    // 设备被动断开
    fun notifyDeviceSelfDisconnected(name: String) {
        // This function and notifyDevicePrepared skip checkInitialized, so a call before init
        // fails with the lateinit exception rather than the ChannelManager message.
        methodChannel.invokeMethod("deviceSelfDisConnected", name)
    }

    // 设备准备完成
    fun notifyDevicePrepared(name: String) {
        // The device name is sent as a bare string, the same form notifyDeviceSelfDisconnected
        // uses.
        methodChannel.invokeMethod("devicePrepared", name)
    }

    // 文件传输的进度
    fun notifyTransferProgress(progress: Double) {
        checkInitialized()
        // Progress is forwarded as a double with no scaling applied here.
        methodChannel.invokeMethod("transferProgress", progress)
    }
}
