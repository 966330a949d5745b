/*
 * Turns recorded voice into caption text. One helper stops recording, stores the clip and appends
 * the corrected transcript to the caption. The other re-transcribes the stored clip and replaces
 * the caption. The finally blocks always clear busyState.
 */
package com.jason.photoorg

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun stopAndTranscribe(
    capture: VoiceCapture,
    context: Context,
    vocabulary: VocabularyStore,
    clipState: MutableState<VoiceClip?>,
    rawState: MutableState<String>,
    captionState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    try {
        val clip = capture.stop()
        // The previous clip's files are deleted before replacement, so only the newest recording
        // stays on disk.
        clipState.value?.pcm?.delete()
        clipState.value?.wav?.delete()
        clipState.value = clip
        val raw = transcribeOnDevice(context, clip, vocabulary)
        rawState.value = raw
        // Blank parts are dropped before joining with a full-width comma, e.g. "A" plus "" gives
        // "A".
        captionState.value = listOf(captionState.value.trim(), vocabulary.correct(raw)).filter { note -> note.isNotBlank() }.joinToString("，")
    } catch (error: Exception) {
        errorState.value = error.localizedMessage
    } finally {
        busyState.value = false
    }
}

internal suspend fun transcribeClip(
    context: Context,
    vocabulary: VocabularyStore,
    clipState: MutableState<VoiceClip?>,
    rawState: MutableState<String>,
    captionState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    try {
        // A missing clip throws here and ends up in errorState.
        val raw = transcribeOnDevice(context, clipState.value!!, vocabulary)
        rawState.value = raw
        captionState.value = vocabulary.correct(raw)
    } catch (error: Exception) {
        errorState.value = error.localizedMessage
    } finally {
        busyState.value = false
    }
}
