package com.jason.photoorg

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Recognizes the clip's PCM with the device's on-device recognizer (zh-CN), biased with the
 * vocabulary's contextual strings, and returns the best result. Errors throw with a Chinese message.
 */
internal suspend fun transcribeOnDevice(context: Context, clip: VoiceClip, vocabulary: VocabularyStore): String = withContext(Dispatchers.Main) {
    if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) error("本机没有离线语音识别")
    val recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
    val audio = ParcelFileDescriptor.open(clip.pcm, ParcelFileDescriptor.MODE_READ_ONLY)
    try {
        suspendCancellableCoroutine { continuation ->
            recognizer.setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    val best = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    if (best != null) continuation.resume(best) else continuation.resumeWithException(IllegalStateException("没有识别出文字"))
                }
                override fun onError(error: Int) = continuation.resumeWithException(IllegalStateException("语音识别失败（错误 $error）"))
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, audio)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, vocabulary.contextualStrings())
            })
        }
    } finally {
        recognizer.destroy()
        audio.close()
    }
}
