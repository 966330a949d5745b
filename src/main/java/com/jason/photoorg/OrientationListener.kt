/*
 * Follows the device tilt and copies the matching rotation into a shared state and into the
 * current ImageCapture, so photos follow how the phone is held.
 */
package com.jason.photoorg

import android.content.Context
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState

class OrientationListener(context: Context, private val rotationState: MutableState<Int>, private val captureState: MutableState<ImageCapture?>) : OrientationEventListener(context) {
    override fun onOrientationChanged(degrees: Int) {
        // ORIENTATION_UNKNOWN (-1, device lying flat) keeps the last rotation.
        if (degrees < 0) return
        // Map the device tilt to the display rotation used for captured images.
        val rotation = if (degrees in 45..134) Surface.ROTATION_270
        else if (degrees in 135..224) Surface.ROTATION_180
        else if (degrees in 225..314) Surface.ROTATION_90
        else Surface.ROTATION_0
        // For example, 100 degrees gives ROTATION_270, and 330 degrees wraps to ROTATION_0.
        rotationState.value = rotation
        captureState.value?.targetRotation = rotationState.value
    }
}
