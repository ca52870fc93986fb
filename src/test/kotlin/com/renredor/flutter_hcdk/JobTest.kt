package com.renredor.flutter_hcdk

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.Collections
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import phone.Phone

/** Boots the app on the phone stand-in, types lines into it and keeps what it prints. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    val lines: MutableList<String> = Collections.synchronizedList(ArrayList())
    private lateinit var phone: Phone

    fun boot(vararg args: String) {
        phone = Phone(args.toList()) { lines += it }
    }

    fun type(vararg input: String) = input.forEach(phone::type)

    fun printed(line: String) = synchronized(lines) { line in lines }

    fun count(prefix: String) = synchronized(lines) { lines.count { it.startsWith(prefix) } }

    /** Lets time pass until the condition holds, for ten seconds at most. */
    fun until(condition: () -> Boolean): Boolean {
        repeat(100) { if (condition()) return true; type("@wait 100") }
        return condition()
    }

    /** A light named name is found by a scan and connected. */
    fun connect(name: String, record: String = "") =
        type("@light $name $record", "reScan", "connectDevice {\"name\":\"$name\"}")

    /** A folder of .wav tones, one a length in seconds, named song1.wav, song2.wav, … */
    fun songs(vararg seconds: Double): File {
        val dir = Files.createTempDirectory("songs").toFile()
        seconds.forEachIndexed { i, length ->
            val data = (8000 * length).toInt() * 2
            val wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            wav.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data)
            while (wav.hasRemaining()) wav.putShort((8000 * Math.sin(wav.position() / 2.0)).toInt().toShort())
            File(dir, "song${i + 1}.wav").writeBytes(wav.array())
        }
        return dir
    }
}
