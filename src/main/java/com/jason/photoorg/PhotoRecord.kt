package com.jason.photoorg

import kotlinx.serialization.Serializable

/**
 * Only photoNo and order lack defaults, so decoding fails without them, while every other missing
 * field falls back to its default.
 */
@Serializable
data class PhotoRecord(
    val id: String = newId(),
    val originalFileName: String? = null,
    val compressedFileName: String = "",
    val thumbnailFileName: String = "",
    val width: Double? = null,
    val height: Double? = null,
    val photoNo: Int,
    val caption: String = "",
    val order: Int,
    val createdAt: Long = nowMillis(),
    val originalExpiryDate: Long? = null,
    val captureOrientation: String = "portrait",

    // Voice + AI analysis
    val voiceRecordingFileName: String? = null,
    val voiceWaveform: List<Double> = emptyList(),
    val rawTranscript: String? = null,
    val llmSummary: String? = null,
) {
    /**
     * Computed on each read with no backing field, so it is not serialized; the match is exact and
     * case-sensitive, so "Portrait" or "landscape" gives false.
     */
    val isPortrait: Boolean get() = captureOrientation == "portrait"
}
