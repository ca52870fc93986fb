/*
 * Wraps PermissionX so that an activity registered through init can ask for app permissions,
 * either as one combined startup batch or as small named groups. Every request goes through
 * permissionRequest, which attaches the same explanation dialog and go-to-settings dialog. Each
 * request then has a result callback that shows a short toast when something was refused. The
 * activity is held in shared object state, so init must run before any request, or
 * permissionRequest throws.
 */
package com.renredor.flutter_hcdk.permission

import android.Manifest
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.request.PermissionBuilder

object PermissionManager {
    private var mContext : FragmentActivity? = null

    fun init(context: FragmentActivity) {
        mContext = context
    }

    fun doPermission() {
        // Asks for storage read, microphone and both location permissions at once. The toast is
        // skipped when the only denied permission is one of the two location ones. A denied list
        // holding just fine location has size 1, so no toast appears, but denying both location
        // permissions gives size 2 and the toast is shown.
        permissionRequest(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
            )
            .request { allGranted, grantedList, deniedList ->
                if (!allGranted && !(deniedList.size == 1 && (deniedList.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            || deniedList.contains(android.Manifest.permission.ACCESS_FINE_LOCATION)
                            ))){
                    Toast.makeText(mContext, "您拒绝了某些权限，有些功能可能无法使用，建议开启所有权限", Toast.LENGTH_SHORT).show()
                }

            }
    }

    // 蓝牙权限（扫描和连接）
    fun requestBluetoothPermissions() =
        requestGroup(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    // 读写文件权限
    fun requestStoragePermissions() =
        requestGroup(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    // 录音权限
    fun requestAudioPermissions() = requestGroup(Manifest.permission.RECORD_AUDIO)

    /**
     * Asks for one group the way doPermission does; any refusal gets the toast.
     */
    private fun requestGroup(vararg permissions: String) {
        permissionRequest(*permissions)
            .request { allGranted, _, _ ->
                if (!allGranted) {
                    Toast.makeText(mContext, "您拒绝了某些权限，有些功能可能无法使用，建议开启所有权限", Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * The request that doPermission and requestGroup share: the reason and settings dialogs.
     */
    private fun permissionRequest(vararg permissions: String): PermissionBuilder {
        val context = mContext ?: throw IllegalStateException("PermissionManager还未初始化")

        return PermissionX.init(context)
            .permissions(*permissions)
            .onExplainRequestReason { scope, deniedList ->
                scope.showRequestReasonDialog(deniedList, "Core fundamental are based on these permissions", "OK", "Cancel")
            }
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(deniedList, "You need to allow necessary permissions in Settings manually", "OK", "Cancel")
            }
    }
}
