/*
 * Holds one MediaPlayer for songs found in the device's MediaStore, and turns each FFT frame of
 * the playing audio into a packet for every connected BLE device. init must run first: it stores
 * the Activity and the listener, and starts a thread that reports the position every second.
 * loadMusic then lists the songs and, on its first run, sets up a player for the first song longer
 * than one second. playById replaces the player for a new song and attaches a Visualizer once it
 * is prepared; pause, play and seekTo act on whichever player is current.
 */
package com.renredor.flutter_hcdk.music

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import com.renredor.flutter_hcdk.LightColorCycler
import com.renredor.flutter_hcdk.bluetooth.BleManager
import kotlin.concurrent.thread
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@SuppressLint("StaticFieldLeak")
internal object MusicManager {
    /**
     * Gives the content resolver for queries and file descriptors, and the Activity that asks for
     * the permission.
     */
    private lateinit var context:Activity
    private lateinit var onMediaPlayEvent:PlayEventListener
    private val musicList = mutableListOf<MusicInfo>()
    private var player:MediaPlayer? = null
    var visualizer:Visualizer? = null
    var initialized = false
        private set
    /**
     * Stays true until setupPlayer or playById has built a player; while it is true, playById has
     * no old player to reset and release.
     */
    var needsInit = true
    /**
     * Peak frequency of the latest FFT frame, written by the capture listener.
     */
    var peakFrequency = 0
    /**
     * MediaStore _ID of the current song; -1 after completion, so the next playById builds a new
     * player even for the same id.
     */
    var currentMusicId = -1
    val playingState = MutableLiveData<Boolean>()

    /**
     * Each call starts one more progress thread, and the thread never ends.
     */
    fun init(_context: Activity, _onMediaPlayEvent: PlayEventListener){
        initialized = true
        context = _context
        onMediaPlayEvent = _onMediaPlayEvent
        playingState.value = false
        // reports the playback position once per second
        thread(start = true) {
            while(true){
                var playing = false
                try {
                    // With no player, the null assertion throws here and the catch leaves playing
                    // false, so no progress is sent.
                    playing = player!!.isPlaying
                }catch (e:Exception){}
                if(player != null && playing) try {
                        // Milliseconds are cut down to whole seconds, for example 65400 gives 65.
                        onMediaPlayEvent.onProgress(player!!.currentPosition / 1000)
                } catch (e: Exception) {}
                Thread.sleep(1000)
            }
        }
    }

    /**
     * Opens the song in currentMusicId and attaches the same completion and prepared handlers that
     * playById uses.
     */
    fun setupPlayer(){
        player = MediaPlayer()
        player!!.apply {
            setOnCompletionListener {
                onMediaPlayEvent.onCompleted()
                currentMusicId = -1
            }
            setOnPreparedListener {
                player!!.start()
                playingState.value = true
                if(visualizer != null){
                    visualizer!!.release()
                    visualizer = null
                }
                // Without RECORD_AUDIO the Visualizer can't be made: the song plays without lights.
                if(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return@setOnPreparedListener
                visualizer = Visualizer(player!!.audioSessionId)
                visualizer!!.apply {
                    enabled = false
                    // Uses the largest capture size the device allows, so each FFT frame holds as
                    // many bins as it can.
                    captureSize = Visualizer.getCaptureSizeRange()[1]
                    setDataCaptureListener(object :Visualizer.OnDataCaptureListener{
                        override fun onWaveFormDataCapture(
                            visualizer: Visualizer?,
                            waveform: ByteArray?,
                            samplingRate: Int
                        ) {

                        }

                        override fun onFftDataCapture(
                            visualizer: Visualizer?,
                            fft: ByteArray?,
                            samplingRate: Int
                        ) {
                            //skip when no playing
                            if(!player!!.isPlaying) return
                            if(fft == null) return
                            // Each bin is a real and imaginary byte pair, so a 1024-byte frame
                            // gives 512 magnitudes.
                            val magnitude = FloatArray(fft.size / 2)
                            var pMagnitude = 0
                            // Calculate the mag for each sample.
                            for (i in magnitude.indices) {
                                val real = fft[2 * i].toDouble()
                                val im = fft[2 * i + 1].toDouble()
                                magnitude[i] = hypot(real, im).toFloat()

                                // Find the peak magnitude and its index.
                                if (magnitude[pMagnitude] < magnitude[i]) {
                                    pMagnitude = i
                                }
                            }
                            // Find the frequency
                            // The product is taken in Long: samplingRate is in milliHertz.
                            peakFrequency = (pMagnitude.toLong() * samplingRate / fft.size).toInt()

                            if(peakFrequency < 0) return
                            val data = LightColorCycler.Companion.toPacket(null)
                            // A packet is sent only when toPacket returns one, and it goes to the
                            // names of all connected devices.
                            if(data != null) BleManager.sendDataToDevices(BleManager.getConnectedDevices().map { it.device.name },data)
                        }
                    },Visualizer.getMaxCaptureRate() / 4,false,true)
                        enabled = true
                    }
            }
            // The player keeps its own copy of the descriptor, so the opened one is closed.
            context.contentResolver.openFileDescriptor(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                currentMusicId.toString()),"r")?.use { setDataSource(it.fileDescriptor) }
            prepareAsync()
        }
    }

    /**
     * Runs the MediaStore query on Dispatchers.IO and returns a copy of the list, so callers never
     * hold the shared musicList.
     */
    suspend fun loadMusic() = this.context.let{
        if (it == null) throw IllegalStateException("AudioRecoderManager未成功初始化")
        // Visualizer needs RECORD_AUDIO. Request code 2 only starts the request and does not wait
        // for the answer.
        if (it.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            context.requestPermissions(
                    arrayOf(
                            Manifest.permission.RECORD_AUDIO),
                    2)
        }
        withContext(Dispatchers.IO){
            check(initialized){"MusicManager未成功初始化"}
            val projection = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
            )
            it.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,null,null,
                MediaStore.Audio.Media.TITLE_KEY)!!.use{ cursor->
                musicList.clear()
                while(cursor.moveToNext()){
                    val name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME))
                    val duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))
                    val artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                    val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
                    // DURATION is in milliseconds. The stored MusicInfo gets whole seconds, for
                    // example 215300 gives 215.
                    if(duration.toInt() > 1000){//audio file duration must be longer than 1 second
                        if(needsInit){
                            currentMusicId = id
                            setupPlayer()
                            needsInit = false
                        }
                        // A null name or artist becomes an empty string, so MusicInfo never holds
                        // null.
                        musicList += MusicInfo(id,name ?: "",artist ?: "",duration / 1000)
                    }
                }
            }
            musicList.toList()
        }
    }

    /**
     * Does nothing unless the player is playing, so onPaused fires only on a real pause.
     */
    fun pause(){
        if (player != null && player!!.isPlaying){
            playingState.value = false
            player!!.pause()
            onMediaPlayEvent.onPaused()
        }
    }

    fun play(){
        if (player != null){
            player!!.start()
            playingState.value = true
        }
    }

    /**
     * The UI works in seconds and MediaPlayer in milliseconds. Seeking also resumes playback.
     */
    fun seekTo(seconds:Int){
        if (player != null){
            player!!.seekTo(seconds * 1000)
            play()
        }
    }

    /**
     * Builds a new player when something is playing or a different id is asked for. Otherwise it
     * resumes the paused player.
     */
    fun playById(id: Int){
        //playing new song
        if(playingState.value!! || currentMusicId != id){
            // An earlier player exists only after the first setup, so it is reset and released
            // before being replaced.
            if(!needsInit){
                player!!.reset()
                player!!.release()
            }
            needsInit = false
            player = MediaPlayer()
            player!!.apply {
                setOnCompletionListener {
                    onMediaPlayEvent.onCompleted()
                    currentMusicId = -1
                }
                setOnPreparedListener {
                    player!!.start()
                    // currentMusicId changes only once the new song is prepared. A failed prepare
                    // keeps the old id.
                    currentMusicId = id
                    playingState.value = true
                    if(visualizer != null){
                        visualizer!!.release()
                        visualizer = null
                    }
                    // Without RECORD_AUDIO the Visualizer can't be made: the song plays without lights.
                    if(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return@setOnPreparedListener

                    // The Visualizer is tied to the new player's audio session, so it must be made
                    // again for each player.
                    visualizer = Visualizer(player!!.audioSessionId)
                    visualizer!!.apply {
                        enabled = false
                        captureSize = Visualizer.getCaptureSizeRange()[1]
                        setDataCaptureListener(object :Visualizer.OnDataCaptureListener{
                            override fun onWaveFormDataCapture(
                                visualizer: Visualizer?,
                                waveform: ByteArray?,
                                samplingRate: Int
                            ) {

                            }

                            override fun onFftDataCapture(
                                visualizer: Visualizer?,
                                fft: ByteArray?,
                                samplingRate: Int
                            ) {
                                //skip when no playing
                                if(!player!!.isPlaying) return
                                if(fft == null) return
                                val magnitude = FloatArray(fft.size / 2)
                                var pMagnitude = 0
                                // Calculate the mag for each sample.
                                for (i in magnitude.indices) {
                                    val real = fft[2 * i].toDouble()
                                    val im = fft[2 * i + 1].toDouble()
                                    magnitude[i] = hypot(real, im).toFloat()

                                    // Find the peak magnitude and its index.
                                    if (magnitude[pMagnitude] < magnitude[i]) {
                                        pMagnitude = i
                                    }
                                }
                                // Find the frequency
                                peakFrequency = (pMagnitude.toLong() * samplingRate / fft.size).toInt()

                                if(peakFrequency < 0) return
                                val data = LightColorCycler.Companion.toPacket(null)
                                if(data != null) BleManager.sendDataToDevices(BleManager.getConnectedDevices().map { it.device.name },data)
                            }
                        },Visualizer.getMaxCaptureRate() / 4,false,true)
                        enabled = true
                    }
                }
                context.contentResolver.openFileDescriptor(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    id.toString()),"r")?.use { setDataSource(it.fileDescriptor) }
                // Preparing is asynchronous. Playback and the Visualizer start only in the
                // prepared listener above.
                prepareAsync()
            }
        } else {
            // resume the paused song
            player!!.start()
            playingState.value = true
        }
    }

    /**
     * Callbacks for the caller of init: onProgress comes from the background thread in whole
     * seconds, and onPaused and onCompleted come from pause and the player's completion.
     */
    interface PlayEventListener {
        fun onProgress(seconds:Int)
        fun onPaused()
        fun onCompleted()
    }
}
