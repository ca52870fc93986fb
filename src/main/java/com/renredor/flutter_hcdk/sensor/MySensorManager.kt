/*
 * Holds one process-wide LiveData Boolean, created lazily on first access.
 */
package com.renredor.flutter_hcdk.sensor

import androidx.lifecycle.MutableLiveData

object MySensorManager {
    val isOpenShake by lazy { MutableLiveData<Boolean>() }
}
