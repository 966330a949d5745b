/*
 * Handles the outcome of an ImageCapture save into one file. On success it decodes and publishes
 * the bitmap. On failure it deletes the file and sets an error. Either way it clears the busy
 * flag.
 */
package com.jason.photoorg

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import java.io.File

class PhotoSaveCallback(
    private val file: File,
    private val context: Context,
    private val photoState: MutableState<Bitmap?>,
    private val errorState: MutableState<String?>,
    private val photoFileState: MutableState<File?>,
    private val busyState: MutableState<Boolean>
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        runCatching {
            photoState.value = ImageStorageManager(context).bitmapFromPath(file.path)
            // A null decode is turned into a failure so the error message still gets set.
            check(photoState.value != null)
        }.onFailure {
            errorState.value = "照片读取失败，请重拍。"
        }
        // Only a decoded photo keeps its file; otherwise the file is deleted.
        if (photoState.value != null) photoFileState.value = file else file.delete()
        busyState.value = false
    }

    override fun onError(exception: ImageCaptureException) {
        file.delete()
        busyState.value = false
        errorState.value = "拍照失败，请重试。"
    }
}
