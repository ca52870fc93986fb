/*
 * Integer codes for the microphone source that AudioRecoderManager stores and checks.
 */
package com.renredor.flutter_hcdk.recorder

class MicType {
    companion object {
        const val PHONE = 0
        const val EXTERNAL = 1
    }
}
