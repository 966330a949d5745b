/*
 * Records microphone audio as 16 kHz mono 16-bit PCM into a cache file on a background thread,
 * storing each buffer's peak level, then wraps the data in a WAV file. start opens the recorder
 * and launches the worker, and currentLevel reads the latest peak while it runs. After start,
 * either stop or cancel ends the session. The caller and the worker share the volatile running
 * flag, and the levels list is guarded by its own lock.
 */
package com.jason.photoorg

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VoiceCapture(private val context: Context) {
    private var recorder: AudioRecord? = null
    private var worker: Thread? = null
    private var pcm: File? = null
    /**
     * Volatile so the worker loop sees the false written by stop or cancel.
     */
    @Volatile private var running = false
    private var failure: Exception? = null
    private val levels = mutableListOf<Double>()

    fun start() {
        check(!running)
        // 3,200 bytes is 100 ms of audio (16,000 samples/s × 2 bytes). It acts as a floor when the
        // platform minimum is smaller.
        val minimum = maxOf(3_200, AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT))
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minimum)
        if (record.state != AudioRecord.STATE_INITIALIZED) { record.release(); error("麦克风初始化失败") }
        val output = File(context.cacheDir, "voice-${newId()}.pcm")
        // The record is released before rethrowing, so a failed start does not keep the microphone
        // open.
        try { record.startRecording() } catch (error: Exception) { record.release(); throw error }
        recorder = record; pcm = output; running = true; levels.clear(); failure = null
        worker = Thread {
            try { FileOutputStream(output).use { stream ->
                val buffer = ShortArray(1_600)
                while (running) {
                    val count = record.read(buffer, 0, buffer.size)
                    // A negative count after running turned false is a normal end. Otherwise the
                    // exception is stored in failure for stop to rethrow.
                    if (count < 0) { if (running) throw IllegalStateException("录音中断"); break }
                    val bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
                    var peak = 0
                    for (i in 0 until count) { bytes.putShort(buffer[i]); peak = maxOf(peak, abs(buffer[i].toInt())) }
                    stream.write(bytes.array())
                    // The peak is scaled to 0..1. For example, a peak of 16,384 gives 0.5.
                    synchronized(levels) { levels += peak / 32_768.0 }
                }
            }
            } catch (error: Exception) { failure = error }
        }.also { it.start() }
    }

    fun currentLevel() = synchronized(levels) { levels.lastOrNull() ?: 0.0 }

    suspend fun stop(): VoiceClip = withContext(Dispatchers.IO) {
        running = false
        recorder?.runCatching { stop() }
        // Stopping the recorder first lets a blocked read return before the join, which waits at
        // most 3 s.
        worker?.join(3_000)
        recorder?.release(); recorder = null; worker = null
        failure?.let { throw it }
        val pcmFile = checkNotNull(pcm); if (pcmFile.length() <= 0) error("录音为空，请重试")
        val wavFile = File(pcmFile.parentFile, "${pcmFile.nameWithoutExtension}.wav")
        RandomAccessFile(wavFile, "rw").use { output ->
            val dataLength = pcmFile.length().toInt()
            // 44-byte WAV header for 16 kHz mono 16-bit PCM
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // Header values: RIFF size is 36 + data length (file size minus 8), a 16-byte fmt
            // chunk, format 1 (PCM), 1 channel, 16,000 Hz, byte rate 32,000, block align 2, and 16
            // bits per sample.
            header.put("RIFF".toByteArray()).putInt(36 + dataLength).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2)
                .putShort(16).put("data".toByteArray()).putInt(dataLength)
            output.write(header.array())
            pcmFile.inputStream().use { input -> val bytes = ByteArray(8_192); var read = input.read(bytes); while (read >= 0) { output.write(bytes, 0, read); read = input.read(bytes) } }
        }
        // The PCM file is not deleted and is handed to the clip along with a snapshot of the
        // levels.
        VoiceClip(wavFile, pcmFile, synchronized(levels) { levels.toList() })
    }

    fun cancel() {
        running = false
        recorder?.runCatching { stop() }; recorder?.release(); recorder = null
        worker?.join(1_000); worker = null
        // Unlike stop, cancel deletes the PCM file and produces no WAV.
        pcm?.delete()
    }
}
