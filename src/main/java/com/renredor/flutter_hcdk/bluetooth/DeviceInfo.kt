/*
 * Holds the state kept for one Bluetooth device: its GATT connection, data characteristic, a
 * connect state and continuations that can resume suspended coroutines with a connect result,
 * disconnect result or list of ints.
 */
package com.renredor.flutter_hcdk.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import kotlin.coroutines.Continuation

/**
 * Every field is var, so one instance can be updated in place; connectState starts at 0 and the
 * rest start null.
 */
data class DeviceInfo(
    var device: BluetoothDevice,                                   //当前设备
    var connectState:Int = 0,                                       //连接状态
    var gatt: BluetoothGatt? = null,                               //连接impl
    var character: BluetoothGattCharacteristic? = null,            //数据传输通道
    var dataContinuation: Continuation<List<Int>>? = null,         //板子返回数据拉起接收者
    var disConnectContinuation: Continuation<Boolean>? = null,     //断开调用者
    var connectContinuation: Continuation<Boolean>? = null         //连接调用者
)
