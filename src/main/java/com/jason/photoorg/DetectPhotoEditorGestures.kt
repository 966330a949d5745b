/*
 * Handles pinch-zoom and pan for the photo editor by writing into shared Compose state.
 */
package com.jason.photoorg

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Scale stays within 1 to 5. When it is back at exactly 1, the offset resets to zero so the photo
 * recenters.
 */
internal suspend fun PointerInputScope.detectPhotoEditorGestures(scale: MutableState<Float>, offset: MutableState<Offset>) = detectTransformGestures { _, pan, zoom, _ -> scale.value = (scale.value * zoom).coerceIn(1f, 5f); offset.value = if (scale.value == 1f) Offset.Zero else offset.value + pan }
