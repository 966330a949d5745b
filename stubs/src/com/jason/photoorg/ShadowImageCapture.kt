// Stand-in for the camera device, which Robolectric lacks: Robolectric's camera never delivers a
// frame, so this shadow of CameraX's ImageCapture "takes" a picture by drawing a generated image and
// writing it as JPEG to the requested file. installFakeCamera adds a back camera that CameraX can
// open. Registered for every test and the start command by robolectric.properties' shadows= line.
package com.jason.photoorg

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.net.Uri
import android.util.Size
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

@Implements(ImageCapture::class)
class ShadowImageCapture {
    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val file = options.file!!
        val picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply {
            drawColor(Color.rgb(90, 120, 160))
            drawRect(160f, 120f, 480f, 360f, Paint().apply { color = Color.rgb(230, 200, 60) })
        }
        val written = runCatching { file.outputStream().use { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        picture.recycle()
        executor.execute {
            if (written.getOrDefault(false)) callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file)))
            else callback.onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, "写入失败", written.exceptionOrNull()))
        }
    }
}

/** Adds a back camera "0" with the characteristics CameraX needs to initialise. */
fun installFakeCamera(context: Context) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = shadowOf(characteristics)
    shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
        .apply { listOf(0x21, 0x22, 0x23).forEach { format -> listOf(Size(1280, 960), Size(640, 480), Size(320, 240)).forEach { addOutputSize(format, it) } } }.build())
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
}
