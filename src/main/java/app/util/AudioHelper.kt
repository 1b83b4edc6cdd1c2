/*
 * Records microphone audio into a plain temporary file in the cache directory, then encrypts it
 * with CryptoHelper into a recordings folder under the app's files directory. Playback decrypts a
 * stored recording back into a cache file and plays it with a single lazily created MediaPlayer.
 * currentFile is shared by both paths: it holds the recording temp file during capture and the
 * decrypted copy during playback, and it is deleted when replaced, saved or when playback stops.
 * Recording runs startRecording, then stopRecording (called directly or by a 181-second timer),
 * then finishRecording. Listeners receive elapsed recording time and, from a background thread,
 * playback progress once per second.
 */
package app.util

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.CountDownTimer
import android.util.Log
import app.analytics.CryptoHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * Functions to Record & Play, Save & Read Encrypted recordings
 */
class AudioHelper(
    private val applicationContext: Context,
    private val encryptor: CryptoHelper,
) {

    private val logTag = "TAGG : ${AudioHelper::class.java.simpleName}"

    private val recordingsDirName = "recordings"
    private val tmpPrefix = "tmp_"
    private val filePrefix = "audio_"

    /**
     * Size of the jump that rewind and fastForward make.
     */
    private val seekStepSeconds = 10

    /**
     * A non-null recorder means recording is in progress, and startRecording refuses to start
     * another.
     */
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    /**
     * Temp file currently in use, either being recorded or decrypted for playback;
     * deleteCurrentFile removes it from disk.
     */
    private var currentFile: File? = null

    private var timerListener: RecordingTimerListener? = null
    private var playbackListener: PlaybackListener? = null

    /**
     * Gates debug logs only; error and warning logs are written regardless.
     */
    private var loggingEnabled = false

    /**
     * Creates the player on first use. If no file is loaded, or a different one is, it resets the
     * player, deletes the previous temp file, decrypts the named recording into the cache and
     * prepares synchronously. It then pauses if playing, otherwise starts. The return value is
     * true when playback is now running.
     */
    fun togglePlayback(fileName: String): Boolean {
        if (player == null) {
            initPlayer()
            if (loggingEnabled) Log.d(logTag, "INIT media player")
        }
        // Matching is by substring: the decrypted copy is named tmp_ plus the recording name, so
        // it contains fileName.
        if (currentFile == null || isOtherFile(fileName)) {
            player?.reset()
            deleteCurrentFile()
            val recFile: File = getRecordingFile(fileName)
            val tmpFile: File = decryptToTemp(recFile)
            currentFile = tmpFile
            player?.setDataSource(tmpFile.absolutePath)
            if (loggingEnabled) Log.d(logTag, "New file set to player = $fileName")
            player?.prepare()
        }

        val isPlaying: Boolean
        if (player?.isPlaying == true) {
            player?.pause()
            isPlaying = false
            if (loggingEnabled) Log.d(logTag, "PAUSE playing")
        } else {
            // The completion listener is attached on each start, and a new progress thread is
            // launched each time.
            player?.setOnCompletionListener { playbackListener?.onCompleted() }
            player?.start()
            startProgressUpdates()
            isPlaying = true
        }
        return isPlaying
    }

    /**
     * The position is rounded up to whole seconds. At 25.3 s, the target is 26 - 10 = 16, so it
     * seeks to 16000 ms. Within the first 10 s, the target is at most 0, so nothing happens.
     */
    fun rewind() {
        val seekTo = getPositionSeconds() - seekStepSeconds
        if (seekTo > 0) {
            player?.seekTo(seekTo * 1000)
            playbackListener?.onProgress(getPositionSeconds())
        }
    }

    /**
     * The duration is truncated to whole seconds. With a duration of 62.9 s (62) and a position of
     * 55 s, the target is 65, which is not below 62, so no seek happens.
     */
    fun fastForward() {
        val seekTo = getPositionSeconds() + seekStepSeconds
        if (seekTo < getDurationSeconds()) {
            player?.seekTo(seekTo * 1000)
            playbackListener?.onProgress(getPositionSeconds())
        }
    }

    /**
     * MediaPlayer throws IllegalStateException in some states, such as after release; this reports
     * false instead, which also ends the progress thread's loop.
     */
    fun isPlaying() = try {
        player?.isPlaying ?: false
    } catch (e: IllegalStateException) {
        false
    }

    /**
     * @return file name and size in KB
     */
    fun finishRecording(timestamp: Long): Pair<String, Int>? {
        var result: Pair<String, Int>? = null
        currentFile?.let { tmpFile ->
            val saved = encryptRecording(tmpFile, timestamp)
            result = saved
            if (loggingEnabled) Log.d(logTag, "Saved encrypted file: ${saved.first}, size KB = ${saved.second}")
            deleteCurrentFile()
        }
        return result
    }

    /**
     * Ignored unless fileName is the recording loaded in the player; seconds are converted to
     * milliseconds.
     */
    fun seekTo(fileName: String, second: Int) {
        if (isCurrentFile(fileName)) {
            player?.seekTo(second * 1000)
        }
    }

    fun setPlaybackListener(listener: PlaybackListener?) {
        this.playbackListener = listener
    }

    fun setTimerListener(listener: RecordingTimerListener?) {
        this.timerListener = listener
    }

    /**
     * Ticks once per second and reports elapsed time as limit minus remaining: with 181000 ms left
     * at 171000, it reports 10000 ms. On expiry it stops the recorder, but finishRecording must
     * still be called to save.
     */
    private inner class LimitTimer(
        private val limitMillis: Long,
        private val recorder: AudioHelper,
    ) : CountDownTimer(limitMillis, 1000) {

        override fun onTick(millisLeft: Long) {
            val recordedSoFar = limitMillis - millisLeft
            getTimerListener(recorder)?.onTick(recordedSoFar)

        }

        override fun onFinish() {
            stopRecording()
            getTimerListener(recorder)?.onFinished()
        }
    }

    private var limitTimer: CountDownTimer? = null

    /**
     * Encrypts the given bytes and writes them under recordingId in the recordings folder,
     * replacing any existing file.
     */
    fun saveEncrypted(recordingId: String, recordingBytes: ByteArray) {
        val destFile = File(getRecordingsDir(), recordingId)
        val encryptedBytes = encryptor.encryptBytes(recordingBytes)
        writeBytes(destFile, encryptedBytes)
    }

    /**
     * A missing file is silently ignored.
     */
    fun deleteRecording(fileName: String) {
        val f = getRecordingFile(fileName)
        if (f.exists()) {
            f.delete()
        }
    }

    /**
     * Names the temp file audio_ plus the current millis, with the tmp_ prefix, in the cache, and
     * records AMR wideband from the mic. It returns false if a recorder already exists or if
     * prepare or start fails. On failure the recorder is released and cleared so a later call can
     * try again.
     */
    fun startRecording(): Boolean {
        var wasRecording: Boolean
        if (recorder == null) {
            val fileName = generateFileName()
            currentFile = cacheFile(fileName)
            recorder = createRecorder()
            recorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFile(currentFile?.absolutePath)
                setOutputFormat(MediaRecorder.OutputFormat.AMR_WB)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB)
            }
            try {
                recorder?.prepare()
                recorder?.start()
                startTimer()
                wasRecording = true
                if (loggingEnabled) Log.d(logTag, "START Recording...")
                if (loggingEnabled) Log.d(logTag, "TMP filename = ${currentFile!!.name}")
            } catch (e: IllegalStateException) {
                Log.e(logTag, "startRecording() ERROR", e)
                recorder?.release()
                recorder = null
                wasRecording = false
            } catch (e: IOException) {
                Log.e(logTag, "startRecording() ERROR", e)
                recorder?.release()
                recorder = null
                wasRecording = false
            }
        } else {
            Log.w(logTag, "Recorder not null, cancel recording")
            wasRecording = false
        }
        return wasRecording
    }

    /**
     * Cancels the timer first so its onFinish cannot fire after a manual stop. MediaRecorder.stop
     * throws RuntimeException when nothing valid was recorded; that is logged and the recorder is
     * still released. With no recorder, only the timer is cancelled.
     */
    fun stopRecording() {
        if (loggingEnabled) Log.d(logTag, "STOP Recording")
        cancelTimer()
        try {
            recorder?.stop()
        } catch (e: RuntimeException) {
            Log.e(logTag, "stopRecording() ERROR", e)
        }
        recorder?.release()
        recorder = null
    }

    /**
     * Strips audio_, splits on underscores and parses the first two parts, ignoring any further
     * parts: "audio_123_456" gives (123, 456). A non-numeric or empty part gives (0, 0).
     */
    fun parseRecordingFileName(fileName: String): Pair<Long, Long> {
        val parts = fileName.removePrefix(filePrefix).split("_")
        val timestamp: Long
        val fileSizeKb: Long
        return try {
            timestamp = if (parts.isNotEmpty()) parts[0].toLong() else 0L
            fileSizeKb = if (parts.size > 1) parts[1].toLong() else 0L
            Pair(timestamp, fileSizeKb)
        } catch (ex: NumberFormatException) {
            Log.e(logTag, "Error parsing recording fileName", ex)
            Pair(0L, 0L)
        }
    }

    /**
     *  Returns file size in MB
     */
    fun getTotalSizeMb(recordingIds: List<String>): Double {
        var totalKb = 0L
        getRecordingsDir().listFiles()?.let { files ->
            for (f in files) {
                for (id in recordingIds) {
                    if (f.name == id) {
                        totalKb += f.length()
                    }
                }
            }
        }
        return totalKb.toDouble() / 1000000 // file size in MB
    }

    /**
     * Rounds up, so 1001 ms gives 2.
     */
    fun millisToSecondsCeil(millis: Long) = ceil(millis / 1000.toDouble()).toInt()

    /**
     * Shows minutes within the hour and seconds within the minute, dropping whole hours: 3,725,000
     * ms is 62 min 5 s, which prints as "2:05".
     */
    fun formatDuration(millis: Long): String {
        return String.format("%01d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
            TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))
    }

    /**
     * Counts every entry in the folder, and 0 if the listing fails.
     */
    fun getRecordingsCount(): Int = getRecordingsDir().list()?.size ?: 0

    /**
     * Creates the folder on demand, so callers always get a File under filesDir/recordings.
     */
    fun getRecordingsDir(): File {
        val recordingsDir = File(applicationContext.getFilesDir().absolutePath, recordingsDirName)
        if (!recordingsDir.exists()) {
            recordingsDir.mkdir()
        }
        return recordingsDir
    }

    /**
     * Returns 0 when no player exists.
     */
    fun getPositionMillis(): Long {
        return player?.currentPosition?.toLong() ?: 0
    }

    /**
     * Reads the whole encrypted file into memory; a missing file makes readBytes throw.
     */
    fun readDecryptedBytes(recordingId: String): ByteArray {
        val file = getRecordingFile(recordingId)
        val bytes = file.readBytes()
        val decrypted = encryptor.decryptBytes(bytes)
        return decrypted
    }

    /**
     * Rounds up, so a position of 200 ms counts as second 1.
     */
    private fun toSecondsCeil(millis: Int) = ceil(millis / 1000.toDouble()).toInt()

    /**
     * The duration is truncated to whole seconds, and is 0 without a player.
     */
    private fun getDurationSeconds(): Int {
        return player?.duration?.div(1000) ?: 0
    }

    private fun isCurrentFile(id: String): Boolean {
        return currentFile?.name?.contains(id) == true
    }

    private fun writeBytes(file: File, bytes: ByteArray) {
        FileOutputStream(file).apply {
            write(bytes)
            flush()
            close()
        }
    }

    /**
     * The thread polls every second while isPlaying is true. It ends by itself after a pause,
     * completion or release, because isPlaying then returns false.
     */
    private fun startProgressUpdates() {
        if (loggingEnabled) Log.d(logTag, "START playing")
        Thread {
            while (isPlaying()) {
                playbackListener?.onProgress(getPositionSeconds())
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    Log.e(logTag, "Error while playing", e)
                }
            }
        }.start()
    }

    /**
     * The recording limit in milliseconds that is passed to LimitTimer.
     */
    private fun startTimer() {
        val wantToPlay = 181000L
        if (loggingEnabled) Log.d(logTag, "startTimer(): limit = $wantToPlay")
        limitTimer = LimitTimer(wantToPlay, this).start()
    }

    /**
     * Clearing the field lets stopRecording run repeatedly without cancelling a stale timer.
     */
    private fun cancelTimer() {
        limitTimer?.cancel()
        limitTimer = null
    }

    /**
     * On API 31 and above, the recorder comes from RecorderFactory with the context; older
     * versions use the no-argument constructor.
     */
    private fun createRecorder() =
        if (DeviceInfo.isAtLeastSdk31()) {
            RecorderFactory.createMediaRecorder(applicationContext)
        } else {
            MediaRecorder()
        }

    fun getRecordingFile(fileName: String): File {
        return File(getRecordingsDir(), fileName)
    }

    /**
     * Produces names of the form audio_<now millis>_<timestamp>, which parseRecordingFileName
     * splits on underscores.
     */
    private fun newRecordingFile(timestamp: Long): File {
        val fileName = "${generateFileName()}_$timestamp"
        return File(getRecordingsDir(), fileName)
    }

    /**
     * Every temp file lives in the cache under the tmp_ prefix.
     */
    private fun cacheFile(fileName: String): File {
        return File(applicationContext.cacheDir, "${tmpPrefix}$fileName")
    }

    /**
     * The decrypted copy keeps the recording's name after the prefix, which isCurrentFile relies
     * on to match by id.
     */
    private fun decryptToTemp(recordingFile: File): File {
        val tmpFile = cacheFile(recordingFile.name)
        val bytes = recordingFile.readBytes()
        val decrypted = encryptor.decryptBytes(bytes)
        val output = FileOutputStream(tmpFile)
        output.write(decrypted)
        output.flush()
        output.close()
        return tmpFile
    }

    /**
     * The size counts encrypted bytes, truncated to KB: 2047 bytes gives 1.
     */
    private fun encryptRecording(tmpFile: File, timestamp: Long): Pair<String, Int> {
        val file = newRecordingFile(timestamp)
        val bytes = tmpFile.readBytes()
        val encryptedBytes = encryptor.encryptBytes(bytes)
        writeBytes(file, encryptedBytes)
        val sizeKb = encryptedBytes.size / 1024
        return Pair(file.name, sizeKb)
    }

    /**
     * Two calls within the same millisecond produce the same name.
     */
    private fun generateFileName(): String = "${filePrefix}${System.currentTimeMillis()}"

    private fun deleteCurrentFile() {
        currentFile?.delete()
        currentFile = null
    }

    private fun getPositionSeconds(): Int = player?.currentPosition?.let { toSecondsCeil(it) } ?: 0

    /**
     * Marks the audio as speech for media playback.
     */
    private fun initPlayer() {
        player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes
                .Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build())
        }
    }

    /**
     * Releases the player and deletes the decrypted temp file; the next togglePlayback builds a
     * new player and decrypts again.
     */
    fun stopPlayback() {
        if (player?.isPlaying == true) {
            player?.stop()
        }
        player?.release()
        deleteCurrentFile()
        player = null
        if (loggingEnabled) Log.d(logTag, "STOP Playing, release resources")
    }

    private fun isOtherFile(id: String) = !isCurrentFile(id)

    // -----
    // listeners

    private fun getTimerListener(recorder: AudioHelper): RecordingTimerListener? {
        return recorder.timerListener
    }

    /**
     * onTick receives the elapsed recording time in milliseconds.
     */
    interface RecordingTimerListener {
        fun onTick(recordedSoFarMillis: Long)
        fun onFinished()
    }

    /**
     * onProgress receives the playback position rounded up to whole seconds.
     */
    interface PlaybackListener {
        fun onProgress(currentSecond: Int)
        fun onCompleted()
    }
}
