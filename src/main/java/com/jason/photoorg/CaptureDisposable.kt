/*
 * Releases what a capture screen holds when its Compose effect is disposed: it detaches the
 * lifecycle observer, unbinds the camera, cancels voice recording, and deletes or recycles the
 * photo file, bitmap and audio files still held in the shared states.
 */
package com.jason.photoorg

import android.graphics.Bitmap
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File

class CaptureDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val voice: VoiceCapture,
    private val providerState: MutableState<ProcessCameraProvider?>,
    private val photoFileState: MutableState<File?>,
    private val photoState: MutableState<Bitmap?>,
    private val clipState: MutableState<VoiceClip?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        providerState.value?.unbindAll()
        voice.cancel()
        photoFileState.value?.delete()
        // After recycling, the bitmap in photoState can no longer be drawn.
        photoState.value?.recycle()
        clipState.value?.pcm?.delete()
        clipState.value?.wav?.delete()
    }
}
