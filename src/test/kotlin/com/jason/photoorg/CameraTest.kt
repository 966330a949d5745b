package com.jason.photoorg

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlin.math.sin
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(AndroidJUnit4::class)
class CameraTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun devices() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        // A 440 Hz tone, delivered about as fast as a microphone would.
        var t = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    Thread.sleep(20)
                    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (8000 * sin(2 * Math.PI * 440 * t++ / 16_000)).toInt().toShort()
                    return sizeInShorts
                }
            }
        }
    }

    // The recognizer once it listens: stopping the recorder runs on a background thread first.
    private fun recognizer(): ShadowSpeechRecognizer {
        repeat(200) {
            ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { Shadow.extract<ShadowSpeechRecognizer>(it) }?.takeIf { it.lastRecognizerIntent != null }?.let { return it }
            Thread.sleep(25)
            compose.waitForIdle()
        }
        error("the recognizer never started")
    }

    @Test
    fun takePhotoWithTranscribedVoiceNote() {
        installFakeCamera(app)
        val activity = launchMain()
        val id = activity.store.createProject("一号楼", "P-1", "北京", "2026-12-01")!!
        compose.click("一号楼")
        compose.click("拍照")
        compose.waitUntil(10_000) { compose.onNodeWithText("拍照").fetchSemanticsNode().let { isEnabled().matches(it) } }
        compose.click("拍照")
        compose.onNodeWithText("照片 1").assertExists()
        compose.click("录音")
        Thread.sleep(300)
        compose.click("停止并识别")
        recognizer().triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("三乘a轴梁")) })
        compose.waitForIdle()
        compose.onNodeWithText("原始转写：三乘a轴梁").assertExists()
        compose.click("保存")
        val photo = activity.store.project(id)!!.photos.single()
        assertEquals(1, photo.photoNo)
        assertEquals("3xA轴梁", photo.caption)
        assertEquals("三乘a轴梁", photo.rawTranscript)
        assertTrue(photo.voiceWaveform.isNotEmpty())
        assertTrue(File(activity.store.storage.audioDirectory(id), photo.voiceRecordingFileName!!).name.endsWith(".wav"))
        ImageTier.entries.forEach { tier -> assertTrue(File(activity.store.storage.tierDirectory(id, tier), "${photo.id}.jpg").length() > 0) }
    }

    @Test
    fun captionRules() {
        assertEquals("12x", CaptionNormalizer.normalize("十二乘"))
        assertEquals("3xA～B轴梁", CaptionNormalizer.normalize("3乘b到a梁"))
        assertEquals("4x，", CaptionNormalizer.normalize("4叉，"))
        assertEquals("1.5m", CaptionNormalizer.normalize("一米五"))
        assertEquals("1.20m", CaptionNormalizer.normalize("1米20"))
        assertEquals("3xA轴梁", CaptionNormalizer.normalize("三乘A周良"))
        assertEquals("120mm", CaptionNormalizer.normalize("一百二十毫米"))
        assertEquals(listOf("at" to "ut"), inferredCorrections("cat", "cut"))
        assertEquals(emptyList<Pair<String, String>>(), inferredCorrections("a".repeat(513), "b"))
    }

    @Test
    fun recognizerErrorReachesErrorStateAndClearsBusy() {
        val pcm = File(app.cacheDir, "clip.pcm").apply { writeBytes(ByteArray(3200)) }
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        MainScope().launch {
            transcribeClip(app, VocabularyStore(app), mutableStateOf(VoiceClip(pcm, pcm, emptyList())), mutableStateOf(""), mutableStateOf(""), error, busy)
        }
        shadowOf(Looper.getMainLooper()).idle()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(error.value!!.startsWith("语音识别失败"))
        assertFalse(busy.value)
    }
}
