package com.renredor.flutter_hcdk.permission

import android.Manifest
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX

/**
 * Holds one activity for the whole process; init must run before doPermission, and a later init
 * replaces the earlier activity.
 */
object PermissionManager {
    private var mContext : FragmentActivity? = null

    fun init(context: FragmentActivity) {
        mContext = context
    }

    fun doPermission() {
        // Fails fast instead of silently skipping the request when init was never called.
        val context = mContext ?: throw IllegalStateException("PermissionManager还未初始化")

        PermissionX.init(context)
            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
            )
            .onExplainRequestReason { scope, deniedList ->
                scope.showRequestReasonDialog(deniedList, "Core fundamental are based on these permissions", "OK", "Cancel")
            }
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(deniedList, "You need to allow necessary permissions in Settings manually", "OK", "Cancel")
            }
            .request { allGranted, grantedList, deniedList ->
                if (!allGranted && !(deniedList.size == 1 && (deniedList.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            || deniedList.contains(android.Manifest.permission.ACCESS_FINE_LOCATION)
                            ))){
                    // The toast is skipped when the only denied permission is one of the two
                    // location permissions, so a single missing location grant is tolerated.
                    Toast.makeText(mContext, "您拒绝了某些权限，有些功能可能无法使用，建议开启所有权限", Toast.LENGTH_SHORT).show()
                }

            }
    }
}
