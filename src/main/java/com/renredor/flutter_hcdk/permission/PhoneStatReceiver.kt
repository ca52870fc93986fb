/*
 * Tracks phone call state from broadcasts and pauses music playback when an incoming call rings.
 * An outgoing-call broadcast clears the incoming flag. Any other broadcast reads the current state
 * from TelephonyManager. Ringing marks the call as incoming, stores its number and pauses playback
 * through MusicManager.pause(). Idle and off-hook only log, and only while the flag is set.
 */
package com.renredor.flutter_hcdk.permission

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import com.renredor.flutter_hcdk.music.MusicManager

class PhoneStatReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_NEW_OUTGOING_CALL -> {
                //外呼
                PhoneStatReceiver.callActive = false
                val phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
                Log.i("PhoneStatReceiver", "call OUT:$phoneNumber")
            }
            else -> {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                //获取相关电话状态
                when (tm.callState) {
                    TelephonyManager.CALL_STATE_RINGING -> {
                        //响铃。当外呼时不会被调用
                        PhoneStatReceiver.callActive = true
                        PhoneStatReceiver.incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                        Log.i("test", "标识当前是来电: $incomingNumber")
                        MusicManager.pause()
                    }
                    TelephonyManager.CALL_STATE_IDLE -> {
                        //空闲。在初始化和结束时调用
                        if (PhoneStatReceiver.callActive) {
                            Log.i("test", "挂断")
                        }
                    }
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        //通话。在开始通话和电话等待时调用
                        if (PhoneStatReceiver.callActive) Log.i("test", "接听中:$incomingNumber")
                    }
                }
            }
        }
    }

    /**
     * Android creates a new receiver for each broadcast, so the call state must live here to carry
     * over from ringing to off-hook and idle.
     */
    companion object {
        private var callActive = false
        private var incomingNumber: String? = null
    }
}
