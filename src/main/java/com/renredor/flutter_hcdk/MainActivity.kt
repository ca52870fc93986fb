/*
 * Hosts the Flutter UI and connects it to native Bluetooth, audio, music, permission and shake
 * handling. onCreate wires the managers, observers and the Bluetooth state receiver, and
 * configureFlutterEngine hands ChannelManager the method channel that later notifications travel
 * through. Shared files with type application/zcx are copied into a cache folder, and their name
 * is both kept in the companion and returned so it can be passed to Flutter. Shake events from the
 * accelerometer become a colour command that is sent to every connected BLE device.
 */
package com.renredor.flutter_hcdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.renredor.flutter_hcdk.audio.AudioRecordManager
import com.renredor.flutter_hcdk.bluetooth.BleManager
import com.renredor.flutter_hcdk.channel.ChannelManager
import com.renredor.flutter_hcdk.music.MusicManager
import com.renredor.flutter_hcdk.permission.PermissionManager
import com.renredor.flutter_hcdk.sensor.MySensorListener
import com.renredor.flutter_hcdk.sensor.MySensorManager
import com.renredor.flutter_hcdk.utils.LogUtils
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity: FlutterFragmentActivity() {

    private lateinit var blueToothReceiver: BroadcastReceiver

    companion object{
        /**
         * Assigned at the start of onCreate; reading it before then throws
         * UninitializedPropertyAccessException because it is lateinit.
         */
        lateinit var context: Context
        /**
         * Name of the last file copied by saveSharedFile; only this class can change it, but other
         * code can read it.
         */
        var pendingFileName: String=""
            private set
        /**
         * Set to true together with pendingFileName; nothing in this class resets it to false.
         */
        var hasPendingFile: Boolean=false
    }

    private var sensorManager: SensorManager? = null
    private var shakeListener: MySensorListener? = null
    private var vibrator: Vibrator?=null



    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The channel name must match the one the Dart side opens, otherwise calls in either
        // direction never arrive.
        ChannelManager.init(MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.dashan.hcdk/bleChannel"))
        Log.e("DDD","newData")
    }

    //region Bluetooth Utilities
    private fun registerBluetoothReceiver() {
        // Below API 23 this method does nothing, so the receiver is neither registered nor are
        // permissions requested.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.BLUETOOTH
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    this, Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    this, Manifest.permission.BLUETOOTH_ADMIN
                ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    this, Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val intentFilter = IntentFilter()
                intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                registerReceiver(blueToothReceiver, intentFilter)
            } else {
                // Uses request code 0; onRequestPermissionsResult registers the receiver once
                // all of them are granted.
                ActivityCompat.requestPermissions(this, arrayOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN
                ), 0
                )
            }
        }
    }
    //endregion

    //region Data Sending Methods
    private fun sendVibrationData(r:Int,g:Int,b:Int) {
        // r, g and b take the three slots after the fixed header; toByte keeps only the low 8
        // bits, so every value from 0 to 255 is sent unchanged as an unsigned byte.
        val commandBuffer = byteArrayOf(0x5E, 0x07, 0x05,0x03,r.toByte(),g.toByte(),b.toByte(),0x00,0x00,0x32,0xEF.toByte())
        BleManager.apply {
            // Devices are addressed by name, so the same frame goes to every device that is
            // connected at the time of the call.
            val deviceNames = getConnectedDevices().map { it.device.name }
            sendDataToDevices(deviceNames, commandBuffer)
        }
    }

    //endregion


    private fun stopShakeListening() {
        // Does nothing if sensorManager was never created; otherwise removes whichever listener
        // shakeListener currently holds.
        sensorManager?.unregisterListener(shakeListener)
    }



    fun saveSharedFile(intent:Intent):String{
        if(intent.type=="application/zcx"){
            val fileUrl = intent.data
            var fileName=""
            if(fileUrl!=null){
                fileName=fileUrl.toString().substring(fileUrl.toString().lastIndexOf("/")+1)
                val xcxtempFile=File(cacheDir,"WXTEMP")
                if (!xcxtempFile.exists()){
                    xcxtempFile.mkdir()
                }
                val file=File(xcxtempFile,fileName)
                // Rejects any name whose canonical path leaves WXTEMP, such as one containing
                // "..", and returns "" without writing anything.
                if(!file.canonicalPath.startsWith(xcxtempFile.canonicalPath+File.separator)){
                    return ""
                }
                // The output file is created before the input is opened, so when openInputStream
                // returns null an empty file is still left behind and reported as saved.
                val fileOutputStream=FileOutputStream(file)
                val fileInputStream=contentResolver.openInputStream(fileUrl)
                fileInputStream?.let { input ->
                    val bytes=ByteArray(1024)
                    var length:Int
                    // Each pass reads up to 1024 bytes and writes exactly the count that was read,
                    // stopping when read returns -1 at the end of the stream.
                    while (input.read(bytes).also { length=it } != -1){
                        fileOutputStream.write(bytes,0,length)
                    }
                }
                fileInputStream?.close()
                fileOutputStream.close()
                LogUtils.error(fileName)
                pendingFileName=fileName
                hasPendingFile=true
            }
            // Returns "" when intent.data is null, even though the type matched.
            return fileName
        }
        return ""
    }
    //region Activity Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //初始化上下文
        MainActivity.context=this
        Log.e("onCreate Intent",intent.toString())
        Log.e("onCreate Intent",intent.type.toString())

        // 初始化核心组件
        BleManager.initialize(this)
        AudioRecordManager.setContext(this)
        PermissionManager.init(this)
        MusicManager.init(this,object : MusicManager.PlayEventListener {
            override fun onProgress(progress: Int) {
                // 非UI线程注意切换
                runOnUiThread {
                    ChannelManager.notifyMusicPlayProgress(progress)
                }
            }
            override fun onCompleted() {
                // 播放完成
                ChannelManager.notifyMusicPlayStatus(1)
            }
            override fun onPaused() {
            }
        })

        // 监听摇一摇状态
        MySensorManager.isOpenShake.observe(this) { isOpenShake ->
            if (isOpenShake) {
                startShakeListening()
            } else {
                stopShakeListening()
            }
        }
        // 监听音乐播放状态，暂停时通知 Flutter
        MusicManager.playingState.observe(this) { isPlaying ->
            if (!isPlaying) {
                ChannelManager.notifyMusicPlayStatus(2)
            }
        }
        // Starts listening straight away when shaking is already enabled at creation, instead of
        // waiting for the value to change.
        if(MySensorManager.isOpenShake.value==true){
            startShakeListening()
        }


        // 初始化蓝牙监听
        blueToothReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing extra defaults to 0, which matches neither case, so only the
                // registration call below runs.
                val state = intent!!.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)

                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        BleManager.resetScanner()
                        // The scan toggle runs on the main dispatcher after the scanner has been
                        // reset or updated on the receiving thread.
                        GlobalScope.launch(Dispatchers.Main) {
                            BleManager.scanLeDevice(false)
                        }
                    }
                    BluetoothAdapter.STATE_ON -> {
                        BleManager.updateScanner()
                        GlobalScope.launch(Dispatchers.Main) {
                            BleManager.scanLeDevice(true)
                        }
                    }
                }
                // After every state change the permission check and registration run again.
                registerBluetoothReceiver()
            }
        }
        registerBluetoothReceiver()

        saveSharedFile(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the device collections held by BleManager singletons, which outlive this
        // activity.
        BleManager.rgbDevices.clear()
        BleManager.colorfulDevices.clear()
        // A refused Bluetooth request leaves the receiver unregistered.
        try { unregisterReceiver(blueToothReceiver) } catch (e: IllegalArgumentException) {}
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.e("onNewIntent Intent",intent.data.toString())
        Log.e("Intent",intent.scheme.toString())
        Log.e("Intent",intent.type.toString())
        Log.e("Intent",intent.toString())
        // Flutter receives "" when the new intent is not an application/zcx share or its file was
        // rejected.
        ChannelManager.notifyNewFile(saveSharedFile(intent))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 0 && grantResults.isNotEmpty()
            && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) registerBluetoothReceiver()
    }

    override fun onStop() {
        super.onStop()
        // Shake handling stops whenever the activity is no longer visible, and onRestart starts it
        // again while it is still switched on.
        stopShakeListening()
    }

    override fun onRestart() {
        super.onRestart()
        if(MySensorManager.isOpenShake.value==true){
            startShakeListening()
        }
    }
    //endregion

    /**
     * 开启摇一摇监听
     */
    fun startShakeListening() {
        // The vibrator and sensor manager are fetched once and then reused on later calls.
        if (vibrator==null){
            vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        }

        if (sensorManager == null) {
            sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
        // Each call replaces the registered detector with a new one, and every shake sends random
        // colour values from 0 to 249 to all connected devices.
        stopShakeListening()
        shakeListener = MySensorListener {
            sendVibrationData(Random.nextInt(250), Random.nextInt(250), Random.nextInt(250))
        }
        sensorManager?.registerListener(
            shakeListener,
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }
}
