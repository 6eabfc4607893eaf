/*
 * Records mono 16-bit PCM from the microphone on its own thread and returns it as a WAV byte
 * array. start() opens an AudioRecord and launches readLoop. readLoop appends each chunk to a
 * shared buffer under lock, reports a level per chunk, and ends itself on a read error or at the
 * size cap. stop() clears running, stops and releases the recorder after a bounded join, then adds
 * a 44-byte header to the collected bytes; cancel() does the same but discards them. The capture
 * thread watches only the running flag.
 */
package com.dorrevia.keyboard

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Captures microphone audio as 16 kHz mono 16-bit PCM and finishes it as an in-memory WAV file.
 * Callbacks are invoked from the calling thread or the capture thread.
 */

@SuppressLint("MissingPermission")
class WavRecorder {

    private val sampleRate: Int = 16_000
    /**
     * Two bytes per sample, so 16000 × 2 × 120 = 3,840,000 bytes of PCM before readLoop stops by
     * itself.
     */
    private val maxBytes: Int = sampleRate * 2 * MAX_SECONDS

    var onLevel: ((Float) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onLimitReached: (() -> Unit)? = null

    private var record: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile private var running = false
    private val pcm = ByteArrayOutputStream()
    private val lock = Any()
    private var startedAt = 0L
    private var lastDuration = 0L

    /**
     * While recording, this is the time elapsed since start(). After stop() it stays at the value
     * captured there, and it is zero after cancel() or before any start.
     */
    val durationMs: Long
        get() = if (startedAt == 0L) lastDuration else SystemClock.elapsedRealtime() - startedAt

    /** Opens the microphone. Returns false when capture cannot be started. */
    fun start(): Boolean {
        // A second start() during capture, or after the cap before stop(), keeps the current
        // session and its audio instead of opening another recorder.
        if (running || record != null) return true
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuffer <= 0) {
            onError?.invoke("This phone cannot open the microphone.")
            return false
        }
        // Twice the platform minimum, with a floor of 2048 bytes; a minimum of 1280 bytes gives
        // 2560. readLoop uses the same size for each read.
        val bufferSize = maxOf(minBuffer * 2, 2048)
        val created = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize
            )
        } catch (e: Exception) {
            onError?.invoke("The microphone is unavailable: ${e.message ?: "unknown error"}")
            return false
        }
        if (created.state != AudioRecord.STATE_INITIALIZED) {
            created.release()
            onError?.invoke("The microphone is busy. Close other recording apps and retry.")
            return false
        }
        // Clears the previous session's audio before the capture thread can append to it.
        synchronized(lock) { pcm.reset() }
        startedAt = SystemClock.elapsedRealtime()
        lastDuration = 0L
        // Must be true before the thread starts, because readLoop exits at once when it sees
        // false.
        running = true
        record = created
        try {
            created.startRecording()
        } catch (e: Exception) {
            running = false
            record = null
            created.release()
            onError?.invoke("Could not start recording: ${e.message ?: "unknown error"}")
            return false
        }
        val capture = Thread { readLoop(created, bufferSize) }
        capture.name = "dorrevia-audio"
        capture.priority = Thread.MAX_PRIORITY
        capture.start()
        thread = capture
        return true
    }

    /** Stops capture and returns a valid WAV file, or null when nothing was captured. */
    fun stop(): ByteArray? {
        // Returns null when nothing was started or everything was already released.
        if (!running && record == null) return null
        running = false
        // Read before startedAt is zeroed, while the getter still computes the elapsed time.
        lastDuration = durationMs
        startedAt = 0L
        try {
            // Stopping the recorder ends a pending read, so the thread can see that running is
            // false.
            record?.stop()
        } catch (_: Exception) {
        }
        // Waits at most 1.2 s for the capture thread before releasing the recorder.
        thread?.let { runCatching { it.join(1200) } }
        record?.release()
        record = null
        thread = null
        val data = synchronized(lock) { pcm.toByteArray() }
        return if (data.isEmpty()) null else wrapWav(data)
    }

    /** Stops capture without producing audio, leaving no microphone resources behind. */
    fun cancel() {
        running = false
        startedAt = 0L
        lastDuration = 0L
        try {
            record?.stop()
        } catch (_: Exception) {
        }
        thread?.let { runCatching { it.join(800) } }
        record?.release()
        record = null
        thread = null
        synchronized(lock) { pcm.reset() }
    }

    private fun readLoop(audioRecord: AudioRecord, bufferSize: Int) {
        val buffer = ByteArray(bufferSize)
        while (running) {
            val read = try {
                audioRecord.read(buffer, 0, buffer.size)
            } catch (_: Exception) {
                // Reported only when the failure did not follow stop or cancel clearing the flag.
                if (running) onError?.invoke("Recording stopped unexpectedly.")
                return
            }
            if (read > 0) {
                val total = synchronized(lock) {
                    pcm.write(buffer, 0, read)
                    pcm.size()
                }
                onLevel?.invoke(levelOf(buffer, read))
                // The chunk that crosses the cap is kept, so the buffer can exceed maxBytes by up
                // to one read.
                if (total >= maxBytes) {
                    // Clearing the flag here leaves record set, so stop() still finds it and
                    // returns the audio captured so far.
                    running = false
                    onLimitReached?.invoke()
                    return
                }
            } else if (read < 0) {
                if (running) onError?.invoke("The microphone returned an error.")
                return
            }
        }
    }

    private fun levelOf(buffer: ByteArray, length: Int): Float {
        var sum = 0.0
        var samples = 0
        var i = 0
        while (i + 1 < length) {
            // Rebuilds a signed little-endian sample: the high byte keeps its sign and the low
            // byte is masked to 0–255. An odd trailing byte is skipped.
            val sample = ((buffer[i + 1].toInt() shl 8) or (buffer[i].toInt() and 0xFF)).toShort()
            sum += sample.toDouble() * sample.toDouble()
            samples++
            i += 2
        }
        if (samples == 0) return 0f
        val rms = sqrt(sum / samples)
        // RMS as a fraction of full scale, multiplied by five and clamped. An RMS of 3277 gives
        // 0.1 × 5 = 0.5, anything above 6554 reads 1.0, and silence floors at 0.02.
        return (rms / 32768.0 * 5.0).coerceIn(0.02, 1.0).toFloat()
    }

    private fun wrapWav(data: ByteArray): ByteArray {
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF chunk size counts everything after this field: the 36 remaining header bytes
        // plus the data.
        header.putInt(36 + data.size)
        header.put("WAVE".toByteArray(Charsets.US_ASCII))
        header.put("fmt ".toByteArray(Charsets.US_ASCII))
        header.putInt(16)
        // Format 1 (PCM), then 1 channel, followed by the sample rate, a byte rate of 32000, block
        // align 2 and 16 bits per sample.
        header.putShort(1)
        header.putShort(1)
        header.putInt(sampleRate)
        header.putInt(sampleRate * 2)
        header.putShort(2)
        header.putShort(16)
        header.put("data".toByteArray(Charsets.US_ASCII))
        header.putInt(data.size)
        return header.array() + data
    }

    companion object {
        private const val MAX_SECONDS = 120
    }
}
