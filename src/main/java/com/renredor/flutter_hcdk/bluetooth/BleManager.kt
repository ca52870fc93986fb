/*
 * Finds, connects to and drives Bluetooth LE lights from one shared singleton. Scanning adds
 * devices whose advertised name matches the current mode's pattern to allDevices. Connecting
 * through gattCallback moves a device into rgbDevices or colorfulDevices, and name lookups against
 * allDevices tie every other call back to those entries. initialize must run first: scanLeDevice
 * throws without it, and deviceChanged must be assigned before any scan. The suspend functions
 * park continuations on a DeviceInfo for gattCallback to resume, while command bytes travel as
 * main-looper messages and file transfers coordinate with the callback through writeDone and
 * sendingFile.
 */
package com.renredor.flutter_hcdk.bluetooth

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.renredor.flutter_hcdk.channel.ChannelManager
import com.renredor.flutter_hcdk.utils.LogUtils
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("MissingPermission", "StaticFieldLeak")
object BleManager {
    /**
     * Set only by initialize; scanLeDevice checks it before touching context or the lists.
     */
    private var initialized = false
    /**
     * Length of each scan window, in milliseconds, before the posted stop runs.
     */
    private const val scanPeriodMillis = 20000L
    /**
     * Guards against a second startScan while one is active; cleared by both stop paths in
     * scanLeDevice.
     */
    private var scanning = false
    /**
     * Stays null until updateScanner runs while Bluetooth is enabled; the scan calls use ?. and do
     * nothing while it is null.
     */
    private var scanner: BluetoothLeScanner? = null
    private var adapter: BluetoothAdapter? = null
    private lateinit var context: Context
    /**
     * Uptime at which the last command message was, or is scheduled to be, delivered; throttled
     * sends are spaced 400 ms after it.
     */
    private var lastSendTime: Long = 0
    /**
     * Cleared before each file packet write and set by onCharacteristicWrite; the transfer loop
     * waits on it between writes.
     */
    @Volatile
    var writeDone = false
    /**
     * True while a file transfer runs. The handler drops command messages while it is set, and
     * clearing it makes the transfer loops stop at their next check.
     */
    @Volatile
    var sendingFile = false
    /**
     * Receives the live allDevices list, not a copy; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var deviceChanged: (List<DeviceInfo>) -> Unit
    /**
     * Supplies the service UUID, write UUID and name pattern used everywhere, and decides which
     * connected list a new connection joins.
     */
    var mode = LightType.RGBCW
    /**
     * Connected devices per mode, removed by name on disconnect; scanLeDevice seeds allDevices
     * from one of them so connected devices stay visible after a rescan.
     */
    val rgbDevices: MutableList<DeviceInfo> = ArrayList()
    val colorfulDevices: MutableList<DeviceInfo> = ArrayList()
    /**
     * Every name-based lookup (findDevice, getConnectedDevices) searches only this list.
     */
    val allDevices: MutableList<DeviceInfo> = ArrayList()

    /**
     * Runs on the main looper and handles only what=10000 messages built by sendDataToDevices;
     * these are dropped entirely while a file transfer holds sendingFile.
     */
    private val handler: Handler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 10000 && !sendingFile) {
            // Bundle keys must match the ones written in sendDataToDevices.
            val data = msg.data.getByteArray("data")
            val names = msg.data.getStringArrayList("device")
            names?.forEach { name ->
                val deviceInfo = findDevice(name)
                val gatt = deviceInfo?.gatt
                if (gatt != null) {
                    gatt.services.forEach { LogUtils.error("服务 ${it.uuid}") }
                    // Uses the mode current when the message is handled, not when it was queued.
                    val mBluetoothGattService = gatt.getService(UUID.fromString(mode.serviceUuid))
                    val result = if (mBluetoothGattService != null) {
                        Log.d("peku", "service不为空")
                        val mBluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(
                            UUID.fromString(
                                mode.writeUuid
                            )
                        )
                        // The default write type asks the device to acknowledge, and the
                        // acknowledgement arrives in onCharacteristicWrite.
                        mBluetoothGattCharacteristic.writeType =
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        mBluetoothGattCharacteristic.value = data
                        // The boolean only reports whether the write was queued; it is logged and
                        // not retried.
                        val writeCharacteristic = gatt.writeCharacteristic(mBluetoothGattCharacteristic)
                        "writeSuccess$writeCharacteristic"
                    } else {
                        "${gatt.device.name} 找不到特定服务 ${UUID.fromString(mode.serviceUuid)} ${gatt.services}"
                    }
                    Log.d("peku", result)
                }
            }
        }
        // Returning false passes the message on to Handler.handleMessage, which does nothing
        // further here.
        false
    }
    /**
     * One callback serves every connection; each event is matched to its DeviceInfo by the
     * advertised device name.
     */
    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            Log.d("peku", "${gatt?.device?.name}状态改变  $status $newState")
            if (gatt != null) {
                when (newState) {
                    // Records the connection and requests a 200-byte MTU, whose answer only
                    // reaches onMtuChanged. Only a GATT_SUCCESS status adds the device to a mode
                    // list and resumes the connectByName continuation with true.
                    BluetoothProfile.STATE_CONNECTED -> {
                        gatt.discoverServices()
                        val findDevice = findDevice(gatt.device.name)
                        if (findDevice != null) {
                            // connectState: 1 = connected
                            findDevice.connectState = 1
                            findDevice.gatt = gatt
                            gatt.requestMtu(200)
                            Log.d("peku", "${gatt.device.name}已连接")
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                Log.d(
                                    "peku",
                                    "itInfo.connectContinuation==null" + (findDevice.connectContinuation == null) + findDevice.device.name
                                )
                                // A device connected while mode is RGBCW joins rgbDevices;
                                // COLORFUL and RGBCWPRO share colorfulDevices.
                                if(mode == LightType.RGBCW){
                                    rgbDevices.add(findDevice)
                                }else if(mode == LightType.COLORFUL || mode == LightType.RGBCWPRO){
                                    colorfulDevices.add(findDevice)
                                }
                                findDevice.connectContinuation?.resume(true)
                            }
                        }
                        gatt.discoverServices()
                    }

                    // Removes the device by name from both lists using the iterators' remove,
                    // which avoids ConcurrentModificationException during the loop.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Log.d(
                            "peku",
                            "STATE_DISCONNECTED--------${gatt.device.name}"
                        )
                        val iterator = rgbDevices.listIterator()
                        while (iterator.hasNext()) {
                            val next = iterator.next()
                            if (next.device.name == gatt.device.name) {
                                iterator.remove()
                            }
                        }
                        val iterator1 = colorfulDevices.listIterator()
                        while (iterator1.hasNext()) {
                            val next = iterator1.next()
                            if (next.device.name == gatt.device.name) {
                                iterator1.remove()
                            }
                        }
                        val deviceInfo = findDevice(gatt.device.name)
                        if (deviceInfo != null) {
                            // Still connecting: the connection attempt failed.
                            val connecting = deviceInfo.connectState == 2
                            // connectState: 0 = disconnected
                            deviceInfo.connectState = 0
                            // Closes both the callback's gatt and the stored one, and clears the
                            // reference so later sends and transfers skip this device.
                            gatt.close()
                            deviceInfo.gatt?.close()
                            deviceInfo.gatt = null
                            // A failed attempt resumes connectByName with false. A GATT_SUCCESS
                            // status, or any status while disconnectByName waits, resumes it with
                            // false; any other status is treated as the device dropping on its own
                            // and is reported on the main thread.
                            if (connecting) {
                                deviceInfo.connectContinuation?.resume(false)
                            } else if (status == BluetoothGatt.GATT_SUCCESS || deviceInfo.disConnectContinuation != null) {
                                deviceInfo.disConnectContinuation?.resume(false)
                                deviceInfo.disConnectContinuation = null
                            } else {
                                handler.post {
                                    // Assumes the advertised name is still non-null; the !! throws
                                    // otherwise.
                                    ChannelManager.notifyDeviceSelfDisconnected(deviceInfo.device.name!!)
                                }
                            }

                        }
                    }

                    else -> {
                        // Any other state, such as connecting or disconnecting, closes this gatt.
                        gatt.close()
                    }
                }
            }
        }

        // Caches the write characteristic on the DeviceInfo for readDataFromDevice and enables
        // local notifications on it. The channel is told the device is prepared even when the
        // service or characteristic is missing.
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            if (gatt != null) {
                val service = gatt.getService(UUID.fromString(mode.serviceUuid))
                val character = service?.getCharacteristic(UUID.fromString(mode.writeUuid))
                if (character != null) {
                    findDevice(gatt.device.name)?.character = character
                    gatt.setCharacteristicNotification(character, true)
                }
            }
            gatt?.device?.name?.let {
                (context as Activity).runOnUiThread {
                    ChannelManager.notifyDevicePrepared(gatt.device.name)
                }

            }
        }

        // Only logs the outcome of the 200-byte MTU request made on connect.
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            val message = if (status == BluetoothGatt.GATT_SUCCESS) {
                "onMtuChanged success MTU = $mtu"

            } else {
                "onMtuChanged fail "
            }
            Log.d("BleService", message)

        }

        // Sets writeDone for any device and any status, so the transfer loop treats every
        // completion as done.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            writeDone = true
            Log.d("onCharacteristicWrite", "GATT_SUCCESS status" + status)
        }

        // Turns a successful read into five integers taken from bytes 3 through 7, so the value
        // needs at least 8 bytes. Byte 3 becomes 0 when it is 24 or more, and bytes 4 and 5 become
        // 0 when they are 60 or more. For example, raw bytes 3 to 7 of 25, 30, 61, 7, 9 yield [0,
        // 30, 0, 7, 9].
        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("onCharacteristicRead", "GATT_SUCCESS")
                val value = characteristic?.value
                if (value != null) {
                    val timingData: MutableList<Int> = ArrayList()
                    for (i in 3 until 8) {
                        var newValue = value[i]
                        if(i==3 && newValue >= 24){
                            newValue = 0
                        }
                        if((i==4 || i==5) && newValue >= 60){
                            newValue = 0
                        }
                        timingData.add(newValue.toInt())
                    }
                    Log.d("onCharacteristicRead", "${value.size}")
                    Log.d("onCharacteristicRead", "${timingData}")
                    gatt?.let {
                        val deviceInfo = findDevice(it.device.name)
                        // Resumes the continuation parked by readDataFromDevice; a failed read
                        // resumes it with an empty list.
                        deviceInfo?.dataContinuation?.resume(timingData)
                    }
                }
            } else {
                Log.d("onCharacteristicRead", "GATT_Fail")
                gatt?.let { findDevice(it.device.name)?.dataContinuation?.resume(emptyList()) }
            }

        }

    }

    private val scanCallback = BleScanCallback()

    private class BleScanCallback() : ScanCallback() {
        // Uptime at which the last deviceChanged report was or will be posted; it keeps reports at
        // least 3500 ms apart.
        private var lastReportTime: Long = 0
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Log.e("TAG", "失败 $errorCode")
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            result?.device?.name?.let {
                Log.e("peku", "扫描到device------ ${mode.namePattern}${result.device?.name} 匹配 ${
                    it.matches(Regex(mode.namePattern))
                }")
            }
            // String.matches needs the whole name to match the pattern; unnamed advertisers are
            // ignored.
            if (result?.device?.name?.matches(Regex(mode.namePattern)) == true) {
                Log.e("peku", "扫描到device------${result.device?.name}")
                val device = result.device
                // The name is the identity, so a second device advertising the same name is never
                // added.
                var exist = false
                allDevices.forEach {
                    if (device.name == it.device.name) {
                        exist = true
                    }
                }
                if (!exist) {
                    val deviceInfo = DeviceInfo(device)
                    allDevices.add(deviceInfo)

                    // 获取当前系统的开机时间（毫秒）
                    val uptimeMillis = SystemClock.uptimeMillis()
                    lastReportTime = if (uptimeMillis - lastReportTime < 3500) {
                        handler.postAtTime({
                            deviceChanged(allDevices)
                        }, lastReportTime + 3500)
                        lastReportTime + 3500
                    } else {
                        handler.post { deviceChanged(allDevices) }
                        uptimeMillis
                    }
                }

                Log.d("peku", "onScanResult" + allDevices.size)
            }

        }
    }

    /**
     * Rebuilds allDevices from the current mode's connected list and reports it at once on the
     * caller's thread. It also reruns service discovery on connected devices, which calls
     * notifyDevicePrepared for each again. Throws IllegalStateException when initialize has not
     * run.
     */
    suspend fun scanLeDevice(enable: Boolean) {
        if (initialized) {
            allDevices.clear()
            if(mode == LightType.RGBCW){
                allDevices.addAll(rgbDevices)
            }else if(mode == LightType.COLORFUL || mode == LightType.RGBCWPRO){
                allDevices.addAll(colorfulDevices)
            }
            Log.d("peku","preRGBDeviceInfos  Size  ${rgbDevices.size}")
            Log.d("peku","preColDeviceInfos  Size  ${colorfulDevices.size}")
            deviceChanged(allDevices)

            getConnectedDevices().forEach {
                it.gatt?.discoverServices()
            }
            // With Bluetooth off and enable true, it only asks the user to turn Bluetooth on and
            // returns without scanning. With enable false it always reaches the stop branch.
            if (!isBluetoothEnabled() && enable) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                context.startActivity(enableBtIntent)
            } else {
                withContext(Dispatchers.IO){
                    if (enable) {
                        // Stops scanning after a pre-defined scan period, counted from the latest
                        // start: the stop posted by an earlier start is dropped.
                        handler.removeCallbacksAndMessages(scanCallback)
                        handler.postAtTime({
                            scanner?.stopScan(scanCallback)
                            Log.e("TAG", "停止扫描")
                            scanning = false
                        }, scanCallback, SystemClock.uptimeMillis() + scanPeriodMillis)
                        if (!scanning) {
                            Log.d("peku", "startScan")
                            // No scan filters are given, so every advertiser is reported and
                            // filtering by name happens in BleScanCallback.
                            scanner?.startScan(
                                null,
                                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                                    .build(),
                                scanCallback
                            )
                            scanning = true
                        }
                    } else {
                        scanner?.stopScan(scanCallback)
                        scanning = false
                    }
                }

            }
        }else{
            throw IllegalStateException("BleManager还未初始化")
        }
    }

    /**
     * If Bluetooth is off, the data is dropped and an enable request is shown instead. Otherwise
     * the bytes are queued to the handler, which writes them to each named connected device.
     */
    fun sendDataToDevices(devices: List<String>, data: ByteArray, frequency: Boolean = false) {
        if (!isBluetoothEnabled()) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            context.startActivity(enableBtIntent)
        } else {
            // Bundle.putStringArrayList needs an ArrayList, so the list is copied into one.
            val addresses = ArrayList(devices)
            val msg = Message.obtain()
            msg.what = 10000
            msg.data.putByteArray("data", data)
            msg.data.putStringArrayList("device", addresses)
            val uptimeMillis = SystemClock.uptimeMillis()
            // Only frequency=true sends are spaced. With lastSendTime 1000, a call at 1100 is
            // delivered at 1400 and sets lastSendTime to 1400, and a call at 1200 then lands at
            // 1800. An unthrottled send goes out at once and resets lastSendTime to now.
            if (uptimeMillis - lastSendTime < 400 && frequency) {
                handler.sendMessageAtTime(msg, lastSendTime + 400)
                lastSendTime += 400
            } else {
                handler.sendMessage(msg)
                lastSendTime = uptimeMillis
            }
            Log.d("peku", "sendDataToDevices" + devices.size)
        }
    }

    /**
     * Sets sendingFile before returning, so command messages are dropped from that point. A
     * coroutine then sends the file to each device in turn: a name frame written 10 times,
     * followed by 64-byte chunks framed by buildPacket, each written 5 times. Progress goes to the
     * channel as a fraction, or -1.0 on failure. sendingFile is cleared in finally.
     */
    fun sendFileToDevices(file: File, devices: List<String>) {
        sendingFile = true
        val fileInputStream = FileInputStream(file)
        val packageSize = 64
        // 计算发送的包的总数
        val totalPackages = ceil(fileInputStream.available() / packageSize.toDouble()).toInt()
        // An empty device list reports -1.0, yet the coroutine still launches; its loop then does
        // nothing and only clears sendingFile.
        if (devices.size < 1) {
            ChannelManager.notifyTransferProgress(-1.0)
        }
        LogUtils.error("文件名：" + file.name)
        LogUtils.error("文件字节长度：" + fileInputStream.available())
        LogUtils.error("文件分包：" + totalPackages)
        LogUtils.error("末尾包长度：" + fileInputStream.available() % packageSize)
        LogUtils.error("设备数量：" + devices.size)
        // Counts packets across all devices, so with 2 devices of 4 packets each, the 6th packet
        // reports 6 / 8 = 0.75.
        var currentPackageSendCount = 0
        fileInputStream.close()
        MainScope().launch {
            writeDone = false
            launch(Dispatchers.IO) {
                try {
                    for (device in devices) {
                        if (!sendingFile) break
                        val deviceInfo = findDevice(device)
                        if (deviceInfo != null) {
                            // A fresh stream per device makes each device receive the file from
                            // its first byte.
                            val fileInputStream = FileInputStream(file)
                            LogUtils.error("找到发送设备：" + device)
                            val gatt = deviceInfo.gatt
                            if (gatt != null) {
                                val packageBuff = ByteArray(packageSize)
                                LogUtils.error("找到发送设备GATT：$gatt")
                                var readLength: Int
                                var packageIndex = 0
                                var frame: ByteArray?
                                val mBluetoothGattService =
                                    gatt.getService(UUID.fromString(mode.serviceUuid))
                                // The name frame is nameLength + 6 bytes: a 4-byte prefix, the
                                // name's bytes and a 2-byte checksum. A 5-byte name gives an
                                // 11-byte frame. The 0xff fill at both ends is overwritten
                                // afterwards by the prefix and the checksum.
                                val fileNameBuffer = file.name.toByteArray()
                                val nameLength = fileNameBuffer.size
                                frame = ByteArray(nameLength + 6)
                                for (index in 0 until nameLength + 6) {
                                    LogUtils.error("33333333333")
                                    frame[index] =
                                        if (index < 4 || index >= nameLength + 4) {
                                            0xff.toByte()
                                        } else {
                                            fileNameBuffer[index - 4]
                                        }
                                }
                                frame[0] = 94
                                frame[1] = 0x08
                                frame[2] = 0x04
                                // The length fits in one byte, so a name longer than 255 bytes
                                // keeps only the low 8 bits of its length.
                                frame[3] = nameLength.toByte()
                                LogUtils.error("找到发送设备GATT：$gatt")
                                var sum = 0

                                // The checksum is the unsigned sum of every byte before the last
                                // two, stored low byte first.
                                for (i in 0 until frame.size - 2) {
                                    sum += frame[i].toInt().and(0xff)
                                    LogUtils.error(frame[i].toInt().and(0xff))
                                }
                                frame[frame.size - 2] = (sum and 0xff).toByte()
                                frame[frame.size - 1] = (sum shr 8).toByte()
                                LogUtils.error("发送文件名数据")
                                if (mBluetoothGattService != null) {
                                    // The name frame is written 10 times, 200 ms apart, without
                                    // waiting for writeDone. A missing service still costs the
                                    // same 2 s.
                                    for (i in 0 until 10) {
                                        val mBluetoothGattCharacteristic =
                                            mBluetoothGattService.getCharacteristic(
                                                UUID.fromString(
                                                    mode.writeUuid
                                                )
                                            )
                                        mBluetoothGattCharacteristic.writeType =
                                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                                        mBluetoothGattCharacteristic.value = frame
                                        val writeCharacteristic =
                                            gatt.writeCharacteristic(mBluetoothGattCharacteristic)
                                        Log.d("peku", "writeSuccess$writeCharacteristic")
                                        delay(200)
                                    }
                                } else {
                                    for (i in 0 until 10) {
                                        delay(200)
                                    }
                                }
                                LogUtils.error("发送文件数据")
                                // readLength is under 64 only for the last chunk; buildPacket
                                // copies just that many bytes.
                                while (fileInputStream.read(packageBuff).also { readLength = it } != -1) {
                                    // Clearing sendingFile ends this device's chunk loop
                                    // before the next chunk is built.
                                    if (!sendingFile) break
                                    if (mBluetoothGattService != null) {
                                        frame =
                                            buildPacket(
                                                packageBuff,
                                                totalPackages,
                                                packageIndex,
                                                readLength
                                            )

                                        // Each packet is written five times
                                        for (i in 0 until 5) {
                                            writeDone = false
                                            Log.d("peku", "service不为空-------------")
                                            val mBluetoothGattCharacteristic =
                                                mBluetoothGattService.getCharacteristic(
                                                    UUID.fromString(
                                                        mode.writeUuid
                                                    )
                                                )
                                            mBluetoothGattCharacteristic.writeType =
                                                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                                            mBluetoothGattCharacteristic.value = frame
                                            val writeCharacteristic =
                                                gatt.writeCharacteristic(mBluetoothGattCharacteristic)
                                            Log.d("peku", "writeSuccess$writeCharacteristic")
                                            delay(30)
                                            // Wait for the write callback unless sending was stopped
                                            // or the write was not queued
                                            while (writeCharacteristic && !writeDone) {
                                                LogUtils.error("等待")
                                                if (!sendingFile) break
                                                delay(5)
                                            }
                                        }
                                        // packageIndex restarts at 0 for each device and goes into
                                        // the frame; the shared count only drives progress.
                                        packageIndex++
                                        currentPackageSendCount++
                                        launch(Dispatchers.Main) {
                                            val process =
                                                currentPackageSendCount / (devices.size.toDouble() * totalPackages)
                                            ChannelManager.notifyTransferProgress(
                                                process
                                            )
                                        }
                                        delay(30)
                                    } else {
                                        // A missing service reports -1.0 and ends the transfer to
                                        // this device only; the loop then moves on to the next
                                        // device.
                                        launch(Dispatchers.Main) {
                                            ChannelManager.notifyTransferProgress(-1.0)
                                        }
                                        Log.d(
                                            "peku", "${gatt.device.name} 找不到特定服务" +
                                                    " ${
                                                        UUID.fromString(
                                                            mode.serviceUuid
                                                        )
                                                    } ${gatt.services}"
                                        )
                                        break
                                    }

                                }
                            }
                            fileInputStream.close()
                        }
                    }

                } catch (e: Exception) {
                    // A failed transfer reports -1.0, as a missing service does.
                    launch(Dispatchers.Main) {
                        ChannelManager.notifyTransferProgress(-1.0)
                    }
                } finally {
                    // Runs even after an exception, so command messages are accepted again.
                    sendingFile = false
                }

            }
        }

    }

    /**
     * Parks the continuation before connecting. connectGatt starts only when the state is 0;
     * while connecting, the continuation waits for whatever connection callback comes next. Success
     * resumes it with true from onConnectionStateChange, and a failed attempt with false.
     */
    suspend fun connectByName(name: String): Boolean = suspendCoroutine { itCon ->
        Log.d("peku", "connectByName")
        // An unknown device answers false at once, and a connected one true.
        if (findDevice(name) == null) return@suspendCoroutine itCon.resume(false)
        if (findDevice(name)?.connectState == 1) return@suspendCoroutine itCon.resume(true)
        findDevice(name)?.connectContinuation = itCon
        // connectState: 0 = disconnected, 2 = connecting
        if (findDevice(name)?.connectState == 0) {
            findDevice(name)?.connectState = 2
            // From API 23, TRANSPORT_LE forces an LE link; autoConnect false asks for a direct
            // connection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                findDevice(name)?.device?.connectGatt(
                    context,
                    false,
                    gattCallback,
                    BluetoothDevice.TRANSPORT_LE
                )
            } else {
                findDevice(name)?.device?.connectGatt(context, false, gattCallback)
            }
        }
    }

    /**
     * Parks the continuation and asks the stored gatt to disconnect; the disconnect event resumes
     * it with false. A device that is not connected answers false at once.
     */
    suspend fun disconnectByName(name: String): Boolean = suspendCoroutine { itCon ->
        Log.d("peku", "disconnectByName")
        if (findDevice(name)?.gatt == null) return@suspendCoroutine itCon.resume(false)
        findDevice(name)?.disConnectContinuation = itCon
        findDevice(name)?.gatt?.disconnect()
    }

    // connectState: 1 = connected
    fun getConnectedDevices() = allDevices.filter {
        // Only devices in allDevices count, so a device connected under another mode is left out
        // after a rescan.
        it.connectState == 1
    }

    /**
     * Returns the first entry whose advertised name matches, or null; names are the key for every
     * lookup in this object.
     */
    fun findDevice(name: String) = allDevices.find {
        it.device.name == name
    }

    /**
     * Builds a 72-byte frame: two fixed leading bytes, packetCount and packetIndex as
     * little-endian 16-bit values at bytes 2 to 5, the payload from byte 6, and a checksum in the
     * last two bytes. Payload bytes past currentLength stay 0xff. A packetCount of 300 gives byte
     * 2 = 44 and byte 3 = 1. Callers pass at most 64 bytes.
     */
    fun buildPacket(
        bs: ByteArray,
        packetCount: Int,
        packetIndex: Int,
        currentLength: Int
    ): ByteArray {
        val frame = ByteArray(72)
        for (index in frame.indices) {
            frame[index] = 0xff.toByte()
        }
        for (index in 0 until currentLength) {
            frame[index + 6] = bs[index]
        }
        frame[0] = 170.toByte()
        frame[1] = 0x55
        frame[2] = (packetCount and 0xff).toByte()
        frame[3] = (packetCount shr 8).toByte()
        frame[4] = (packetIndex and 0xff).toByte()
        frame[5] = (packetIndex shr 8).toByte()
        LogUtils.error("第 $packetIndex 帧")
        var sum = 0
        // The sum of 70 bytes is at most 17850, so two bytes hold it without loss.
        for (i in 0 until frame.size - 2) {
            sum += frame[i].toInt().and(0xff)
        }
        frame[frame.size - 2] = (sum and 0xff).toByte()
        frame[frame.size - 1] = (sum shr 8 and 0xff).toByte()
        return frame
    }

    /**
     * The context must be an Activity, because onServicesDiscovered casts it to one; the scanner
     * is fetched only if Bluetooth is already on.
     */
    fun initialize(_context: Context) {
        initialized = true
        context = _context
        adapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        updateScanner()

    }

    fun updateScanner() {
        // Call again after Bluetooth is turned on; until then the scanner stays null.
        if (scanner == null && isBluetoothEnabled())
            scanner = adapter?.bluetoothLeScanner
    }

    /**
     * Reports false when the device has no Bluetooth adapter.
     */
    fun isBluetoothEnabled() = adapter?.isEnabled ?: false

    /**
     * Stops a running transfer at its next check of sendingFile, and lets queued command messages
     * through again.
     */
    fun clearSendingFile() {
        sendingFile = false
    }

    /**
     * Parks the continuation and reads the characteristic cached by onServicesDiscovered;
     * onCharacteristicRead resumes it with five integers, or an empty list when the read fails.
     * An unknown device, or one whose read cannot start, answers an empty list at once.
     */
    suspend fun readDataFromDevice(name: String): List<Int> = suspendCoroutine { itCon ->
        val deviceInfo = findDevice(name)
        if (deviceInfo != null) {
            deviceInfo.dataContinuation = itCon
            val gatt = deviceInfo.gatt
            if (gatt != null) {
                Log.d("peku", "readDataFromDevice")
                val character = deviceInfo.character
                Log.d("peku", "deviceInfo.character!=null" + (character != null))
                if (character != null && gatt.readCharacteristic(character)) return@suspendCoroutine
            }
        }
        itCon.resume(emptyList())
    }

    /**
     * Makes the next updateScanner call fetch a new scanner from the adapter.
     */
    fun resetScanner() {
        scanner = null
    }

}
