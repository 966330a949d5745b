/*
 * Recycles the held bitmap, if any, when a Compose disposable effect is disposed.
 */
package com.jason.photoorg

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult

internal class BitmapRecycler(private val bitmap: Bitmap?) : DisposableEffectResult {
    override fun dispose() { bitmap?.recycle() }
}
