/*
 * Stand-in for the phone's media library (part of the phone stand-in, see Phone.kt): MediaStore's
 * audio rows for the .wav files of one folder, read from each file's header, the files themselves
 * through openFileDescriptor, and each file's length made known to Robolectric's MediaPlayer, which
 * fails when used in the wrong state, as Android's does.
 */
package phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.renredor.flutter_hcdk.music.MusicManager
import java.io.File
import java.io.FileDescriptor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.IdentityHashMap
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class MediaLibrary(dir: File) {
    companion object {
        var songs: List<Song> = emptyList()
        /** The file behind each descriptor that the library has handed out. */
        val opened: MutableMap<FileDescriptor, String> = java.util.Collections.synchronizedMap(IdentityHashMap())
    }

    class Song(val id: Int, val file: File) {
        private val chunks = HashMap<String, ByteBuffer>()

        init {
            val riff = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            riff.position(12)
            while (riff.remaining() >= 8) {
                val id = String(ByteArray(4).also { riff.get(it) }, Charsets.US_ASCII)
                val size = riff.int
                val body = riff.slice().order(ByteOrder.LITTLE_ENDIAN)
                body.limit(minOf(size, body.remaining()))
                chunks.putIfAbsent(id, body)
                riff.position(minOf(riff.limit(), riff.position() + size + (size and 1)))
            }
        }

        /** Milliseconds: the data chunk's length over the fmt chunk's byte rate. */
        val duration: Long = chunks["fmt "]!!.getInt(8).let { rate -> chunks["data"]!!.limit() * 1000L / rate }
        val artist: String = chunks["LIST"]?.let { info(it, "IART") }
            ?.let { String(ByteArray(it.limit()).also { b -> it.get(b) }).trimEnd('\u0000') }
            ?: MediaStore.UNKNOWN_STRING

        private fun info(list: ByteBuffer, key: String): ByteBuffer? {
            var at = 4
            while (at + 8 <= list.limit()) {
                val size = list.getInt(at + 4)
                if (String(ByteArray(4) { list.get(at + it) }, Charsets.US_ASCII) == key) {
                    return list.duplicate().position(at + 8).limit(at + 8 + size).slice()
                }
                at += 8 + size + (size and 1)
            }
            return null
        }
    }

    init {
        songs = dir.listFiles { f -> f.name.endsWith(".wav") }!!.sorted().mapIndexed { i, f -> Song(i + 1, f) }
        Robolectric.buildContentProvider(Provider::class.java).create(MediaStore.AUTHORITY)
        DataSource.setFileDescriptorTransform { fd, _ -> opened[fd] ?: fd.toString() }
        // A player used in the wrong state fails as Android's does.
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        songs.forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.file.path), ShadowMediaPlayer.MediaInfo(it.duration.toInt(), 0))
        }
    }

    /** The app's Visualizer while it captures. */
    fun visualizer(): Visualizer? = MusicManager.visualizer?.takeIf { it.enabled }

    class Provider : ContentProvider() {
        override fun onCreate() = true

        /**
         * Unlike MediaStore, this query ignores uri, selection, selectionArgs and sortOrder and
         * returns every song; any other column gives null.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val columns = projection ?: arrayOf(MediaStore.Audio.Media._ID)
            val cursor = MatrixCursor(columns)
            songs.forEach { song ->
                cursor.addRow(columns.map {
                    when (it) {
                        MediaStore.Audio.Media._ID -> song.id
                        MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE -> song.file.name
                        MediaStore.Audio.Media.ALBUM -> song.file.parentFile?.name
                        MediaStore.Audio.Media.ARTIST -> song.artist
                        MediaStore.Audio.Media.DURATION -> song.duration
                        MediaStore.Audio.Media.SIZE -> song.file.length()
                        else -> null
                    }
                })
            }
            return cursor
        }

        /**
         * The mode is ignored and the file is always opened read-only; a uri whose last segment is
         * not a song id makes first throw.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val song = songs.first { it.id.toString() == uri.lastPathSegment }
            return ParcelFileDescriptor.open(song.file, ParcelFileDescriptor.MODE_READ_ONLY).also {
                opened[it.fileDescriptor] = song.file.path
            }
        }

        /**
         * Every uri gets this fixed type.
         */
        override fun getType(uri: Uri) = "audio/x-wav"
        /**
         * Writes change nothing here, unlike MediaStore: insert gives null, and delete and update
         * report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }
}
