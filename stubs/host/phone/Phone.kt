/*
 * Stand-in for the phone that runs the app, its user, the Flutter side of the channel and the
 * lights, none of which can be had here. Robolectric is the phone: MainActivity starts through its
 * real lifecycle, and Robolectric's shadows do what the system, the user and the lights do. Each
 * line typed is a call from Flutter or an @-command (README); everything printed reports what the
 * app's own code did.
 */
package phone

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.content.res.Resources
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.renredor.flutter_hcdk.MainActivity
import com.renredor.flutter_hcdk.bluetooth.LightType
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import kotlin.math.PI
import kotlin.math.sin

class Phone(args: List<String>, private val out: (String) -> Unit) {
    companion object {
        const val CHANNEL = "com.dashan.hcdk/bleChannel"
        private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
        /** The platform's permission group of each permission that the app's manifest names. */
        private val GROUPS = mapOf(
            Manifest.permission.BLUETOOTH_SCAN to "nearby_devices",
            Manifest.permission.BLUETOOTH_CONNECT to "nearby_devices",
            Manifest.permission.ACCESS_COARSE_LOCATION to "location",
            Manifest.permission.ACCESS_FINE_LOCATION to "location",
            Manifest.permission.RECORD_AUDIO to "microphone",
            Manifest.permission.READ_EXTERNAL_STORAGE to "storage",
            Manifest.permission.WRITE_EXTERNAL_STORAGE to "storage",
            Manifest.permission.READ_PHONE_STATE to "phone",
        )
    }

    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter =
        app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val sensors = app.getSystemService(SensorManager::class.java)!!
    private val lights = LinkedHashMap<String, Light>()
    private val music = args.indexOf("--music").takeIf { it >= 0 }?.let { MediaLibrary(File(args[it + 1])) }
    private var controller: ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()
    private var toasts = 0
    private var dialog: android.app.Dialog? = null
    /** The permission request or settings screen that waits for the user. */
    private var pending: Intent? = null
    private var lastAsked = emptyArray<String>()
    private var micLevel = 0
    private var shakeSign = 1f
    private var sinceCapture = 0L
    private var sinceAdvert = 0L

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        ShadowAudioRecord.setSource(Microphone())
        if ("--granted" in args) {
            val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        }
        DartExecutor.dart = DartExecutor.Listener { _, method, arguments -> out("flutter $method: $arguments") }
        val launch = Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)
        args.indexOf("--share").takeIf { it >= 0 }?.let { shareIntent(args[it + 1], launch) }
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        settle()
    }

    /** One line of input: a call from Flutter, or what the phone, its user or a light does. */
    fun type(line: String) {
        val text = line.trim()
        if (text.isEmpty()) return
        val words = text.split(Regex("\\s+"))
        when (words[0]) {
            "@light" -> addLight(words[1], words.drop(2).map { it.toInt(16).toByte() }.toByteArray())
            "@drop" -> lights[words[1]]?.drop()
            "@bluetooth" -> switchBluetooth(words[1] == "on")
            "@share" -> controller.newIntent(shareIntent(words[1], Intent()))
            "@mic" -> micLevel = words[1].toInt()
            "@shake" -> shake()
            "@away" -> controller.pause().stop().restart().resume()
            "@reopen" -> reopen()
            "@ring" -> ring(words[1])
            "@grant" -> answer(true, false)
            "@deny" -> answer(false, words.getOrNull(1) != "always")
            "@press" -> press(text.substringAfter(' '))
            "@wait" -> pass(words[1].toLong())
            else -> call(words[0], text.substringAfter(' ', "").ifEmpty { null })
        }
        settle()
    }

    private fun call(method: String, json: String?) {
        val arguments = json?.let { toJava(JSONObject(it)) }
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = out("reply $method: $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                out("error $method: $errorCode $errorMessage")
            override fun notImplemented() = out("error $method: not implemented")
        }
        activity.flutterEngine.dartExecutor.send(CHANNEL, MethodCall(method, arguments), result)
    }

    private fun toJava(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toJava(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toJava(value.get(it)) }
        is Number -> if (value.toDouble() % 1.0 == 0.0) value.toInt() else value.toDouble()
        JSONObject.NULL -> null
        else -> value
    }

    private fun shareIntent(path: String, intent: Intent) =
        intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(path).absoluteFile), "application/zcx")

    //region Bluetooth
    private fun addLight(name: String, record: ByteArray) {
        val light = Light(name, record)
        lights[name] = light
        adapter.bluetoothLeScanner?.let { shadowOf(it).addScanResult(light.advert()) }
        advertise(listOf(light))
    }

    /** Each light advertises again and again; a running scan hears every advert. */
    private fun advertise(from: Collection<Light>) {
        val scanner = adapter.bluetoothLeScanner ?: return
        shadowOf(scanner).scanCallbacks.forEach { callback -> from.forEach { callback.onScanResult(1, it.advert()) } }
    }

    private fun switchBluetooth(on: Boolean) {
        // Switching off ends every scan, as the system does.
        if (!on) adapter.bluetoothLeScanner?.let { scanner -> shadowOf(scanner).scanCallbacks.forEach(scanner::stopScan) }
        // Only the final state is broadcast, with no previous-state extra, whereas the platform
        // first broadcasts STATE_TURNING_ON or STATE_TURNING_OFF and includes EXTRA_PREVIOUS_STATE
        // with each change.
        shadowOf(adapter).setEnabled(on)
        app.sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
        )
    }

    /**
     * A light: it accepts connections, has the service and write characteristic of every
     * LightType, acknowledges and prints each write, and answers a read with its record.
     */
    private inner class Light(val name: String, val record: ByteArray) {
        /**
         * The address is built from the name's hash, the name's length and the number of lights so
         * far, whereas a real light reports its own hardware address.
         */
        val device: BluetoothDevice = adapter.getRemoteDevice(
            "C0:%02X:%02X:00:00:%02X".format(name.hashCode() and 0xff, name.length, lights.size)
        )
        var gatt: BluetoothGatt? = null

        /**
         * Every advert here has no scan record and a fixed RSSI of -50, whereas real adverts carry
         * the light's advertising data and a signal strength that varies.
         */
        fun advert() = ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos())

        init {
            shadowOf(device).setName(name)
            shadowOf(device).setGattConnectionInterceptor { gatt ->
                this.gatt = gatt
                val shadow = shadowOf(gatt)
                LightType.values().forEach { type ->
                    val service = BluetoothGattService(java.util.UUID.fromString(type.serviceUuid), 0)
                    val character = BluetoothGattCharacteristic(
                        java.util.UUID.fromString(type.writeUuid),
                        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ
                    )
                    if (record.isNotEmpty()) character.value = record
                    service.addCharacteristic(character)
                    shadow.addDiscoverableService(service)
                }
                shadow.setGattCallback(Link(shadow.gattCallback))
                android.os.Handler(Looper.getMainLooper()).post { gatt.connect() }
            }
        }

        fun drop() {
            val gatt = gatt ?: return
            shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
        }

        /** Sits between the gatt and the app's callback, as the light's side of the link. */
        inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                out("light $name: " + characteristic.value.joinToString(" ") { "%02x".format(it) })
                app.onCharacteristicWrite(gatt, characteristic, status)
            }

            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                characteristic.value = record
                app.onCharacteristicRead(gatt, characteristic, record, status)
            }
        }
    }
    //endregion

    //region Sensors, microphone, calls
    private fun shake() {
        shakeSign = -shakeSign
        val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
        // One @shake gives a single event with fixed values of ±30 on two axes and 9.8 on the
        // third, whereas a real accelerometer streams events to its listeners at the sampling rate
        // they registered for.
        val event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
            .setValues(floatArrayOf(30f * shakeSign, 30f * shakeSign, 9.8f)).build()
        shadowOf(sensors).sendSensorEventToListeners(event)
    }

    /** The microphone hears a 440 Hz tone of amplitude micLevel. */
    private inner class Microphone : ShadowAudioRecord.AudioRecordSource {
        private var sample = 0L
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            for (i in 0 until sizeInShorts) {
                // Samples are computed at a fixed 44100 Hz and the whole requested count comes
                // back at once, with isBlocking ignored, whereas a real AudioRecord hands back
                // only what it has captured at its own rate.
                audioData[offsetInShorts + i] = (micLevel * sin(2 * PI * 440 * sample++ / 44100)).toInt().toShort()
            }
            return sizeInShorts
        }
    }

    private fun ring(number: String) {
        val telephony = app.getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number)
        // The ringing broadcast here always carries the caller's number, whereas the platform
        // sends it itself and withholds the number from receivers that lack call-log permission.
        app.sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        )
    }
    //endregion

    //region The user
    /** The user answers the open permission request, or comes back from the settings screen. */
    private fun answer(grant: Boolean, rationale: Boolean) {
        val intent = pending ?: return out("nothing asks")
        pending = null
        // One answer grants or denies every permission asked at once, whereas on a real phone the
        // user answers each permission group separately and may grant some groups while denying
        // others.
        if (grant) shadowOf(app).grantPermissions(*lastAsked) else shadowOf(app).denyPermissions(*lastAsked)
        if (intent.action != REQUEST_PERMISSIONS) {
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
            return
        }
        lastAsked.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, !grant && rationale) }
        val results = IntArray(lastAsked.size) {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra(NAMES, lastAsked).putExtra(RESULTS, results))
    }

    /** The user backs out of the app, which ends its activity, and opens it again while its process lives. */
    private fun reopen() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)).setup()
    }

    private fun press(text: String) {
        val button = dialog?.takeIf { it.isShowing }?.window?.decorView?.let { views(it) }
            ?.firstOrNull { it is Button && it.text.toString() == text }
        button?.performClick() ?: out("no button $text")
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Time passes: the main looper runs what falls due, background threads get real time. */
    private fun pass(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(10L, left)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            sinceAdvert += step
            // Adverts repeat only while @wait passes time, once every 1000 ms, whereas real lights
            // advertise continuously at their own intervals.
            if (sinceAdvert >= 1000) {
                sinceAdvert = 0
                advertise(lights.values)
            }
            music?.visualizer()?.let {
                val shadow = Shadow.extract<PhoneVisualizer>(it)
                sinceCapture += step
                // Frames come only during @wait, at most one per 10 ms step, whereas a real
                // Visualizer captures continuously. For example, a rate of 20000 milli-hertz (20
                // Hz) gives 1000000 / 20000 = 50, so one frame every 50 ms.
                if (shadow.captureRate > 0 && sinceCapture >= 1_000_000 / shadow.captureRate) {
                    sinceCapture = 0
                    shadow.triggerDataCapture()
                }
            }
            report()
            left -= step
        }
    }
    //endregion

    /**
     * Runs what the app has queued, and what its coroutine workers hand back while they are busy
     * (three seconds at most), then reports.
     */
    private fun settle() {
        val end = System.currentTimeMillis() + 3000
        var quiet = 0
        while (quiet < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            report()
            Thread.sleep(20)
            val busy = Thread.getAllStackTraces().keys.any {
                it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE
            }
            quiet = if (shadowOf(Looper.getMainLooper()).isIdle && !busy) quiet + 1 else 0
        }
    }

    /** What the phone shows: requests, started activities, dialogs and toasts. */
    private fun report() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.action == REQUEST_PERMISSIONS) {
                lastAsked = intent.getStringArrayExtra(NAMES)!!
                lastAsked.mapNotNull { GROUPS[it] }.distinct().forEach(::addGroup)
                out("asks: " + lastAsked.joinToString(" "))
                pending = intent
            } else {
                out("starts: " + intent.action)
                if (intent.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) pending = intent
            }
        }
        val latest = ShadowDialog.getLatestDialog()
        if (latest != null && latest !== dialog && latest.isShowing) {
            dialog = latest
            val texts = views(latest.window!!.decorView).filterIsInstance<TextView>().filter { it.text.isNotEmpty() }
            out("dialog: " + texts.filter { it !is Button }.joinToString(" / ") { it.text } +
                " " + texts.filterIsInstance<Button>().map { it.text })
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            out("toast: " + ShadowToast.getTextOfLatestToast())
        }
    }

    /** The platform's permission group, with its label and icon from the system's resources. */
    private fun addGroup(group: String) {
        val system = Resources.getSystem()
        shadowOf(app.packageManager).addPermissionGroupInfo(PermissionGroupInfo().apply {
            name = "android.permission-group." + group.uppercase()
            labelRes = system.getIdentifier("permgrouplab_$group", "string", "android")
            icon = system.getIdentifier("perm_group_$group", "drawable", "android")
        })
    }
}
