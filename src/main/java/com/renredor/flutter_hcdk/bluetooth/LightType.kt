/*
 * Maps each supported light model to a GATT service UUID, characteristic UUID and device-name
 * pattern.
 */
package com.renredor.flutter_hcdk.bluetooth

/**
 * Both models share one characteristic UUID; only the service UUID and name regex differ.
 */
enum class LightType(val serviceUUID:String,val characterUUID:String,val regex:String) {
    RGBCW("0000FF03-0000-1000-8000-00805f9b34fb",
        "0000ffBD-0000-1000-8000-00805f9b34fb","WL-RGBCW-[0-9A-Za-z]{6}"),
    COLORFUL("0000FF04-0000-1000-8000-00805f9b34fb",
        "0000ffBD-0000-1000-8000-00805f9b34fb","WL-HC21-[0-9A-Za-z]{6}"),
}
